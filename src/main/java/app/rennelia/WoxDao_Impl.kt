/*
 * Implements WoxDao on a RoomDatabase for the offline cache. Inserts go through two
 * EntityInsertAdapter objects, one for CachedChat and one for CachedThread rows, and clearing and
 * reading run hand-written SQL. Each call runs through performSuspending, whose flags mark writes
 * as not read-only and inside a transaction, and reads as read-only with no transaction.
 * replaceChats runs the interface's own default body inside one suspending transaction. Every
 * prepared statement is closed in a finally block, whether the step succeeds or throws.
 */
package app.rennelia

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class WoxDao_Impl(
  private val __db: RoomDatabase,
) : WoxDao {
  /**
   * This adapter handles both a whole list, in saveChats, and a single row for its own type.
   */
  private val __insertAdapterOfCachedChat: EntityInsertAdapter<CachedChat> = CachedChatInsertAdapter()

  private val __insertAdapterOfCachedThread: EntityInsertAdapter<CachedThread> = CachedThreadInsertAdapter()

  /**
   * A list is written inside one transaction together with its rows.
   */
  public override suspend fun saveChats(items: List<CachedChat>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedChat.insert(_connection, items)
  }

  public override suspend fun saveThread(item: CachedThread): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedThread.insert(_connection, item)
  }

  // The clear and the save share one transaction, as @Transaction asks.
  public override suspend fun replaceChats(items: List<CachedChat>): Unit = performInTransactionSuspending(__db) {
    // super@WoxDao_Impl calls the default body that WoxDao itself declares, run inside the
    // transaction opened around it.
    super@WoxDao_Impl.replaceChats(items)
  }

  public override suspend fun clearChats() {
    // This statement has no WHERE clause, so it removes every cached chat.
    val _sql: String = "DELETE FROM CachedChat"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        // A single step runs the DELETE. Its boolean result is not used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun chats(): List<CachedChat> {
    val _sql: String = "SELECT * FROM CachedChat"
    // The read-only flag is true and no transaction is opened for this plain read.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        // Missing columns throw here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfSort: Int = getColumnIndexOrThrow(_stmt, "sort")
        val _result: MutableList<CachedChat> = mutableListOf()
        while (_stmt.step()) {
          // Rows come back in whatever order SQLite returns them. The query has no ORDER BY, so
          // the sort column is read but not used for ordering.
          _result.add(CachedChat(_stmt.getText(_columnIndexOfId), _stmt.getText(_columnIndexOfJson), _stmt.getText(_columnIndexOfSort)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun thread(id: String): String? {
    // At most one row is returned for a chat id.
    val _sql: String = "SELECT json FROM CachedThread WHERE chatId=? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        // Bind indexes start at 1. The result column read below is index 0.
        _stmt.bindText(1, id)
        // A chat with no row, or a row whose json is NULL, yields null. RulesTest relies on this
        // for an unknown chat.
        if (_stmt.step() && !_stmt.isNull(0)) _stmt.getText(0) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The cached rows use only text columns, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
