/*
 * Implements the Room database behind WoxDb. The open delegate creates and drops the CachedChat
 * and CachedThread tables, stamps room_master_table with the schema identity hash, and checks that
 * both tables' columns match the entity definitions. The invalidation tracker and clearAllTables
 * cover the same two tables, and dao hands out one lazily built WoxDao_Impl bound to this
 * database. Converter classes come from WoxDao_Impl, and no auto-migrations are supplied.
 */
package app.rennelia

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class WoxDb_Impl : WoxDb() {
  /**
   * Created on the first dao() call and reused after that; lazy's default synchronized mode builds
   * it only once, even across threads.
   */
  private val _woxDao: Lazy<WoxDao> = lazy {
    WoxDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 and the first hash must agree with what createAllTables writes into
    // room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "4e48dd1533c209537e020a1605e8e134", "ccc8c00de837ab2a84237fcc4b564df6") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Types, NOT NULL and primary keys here must match what onValidateSchema expects, or
        // validation reports a mismatch.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `CachedChat` (`id` TEXT NOT NULL, `json` TEXT NOT NULL, `sort` TEXT NOT NULL, PRIMARY KEY(`id`))")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `CachedThread` (`chatId` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`chatId`))")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // room_master_table keeps one row at id 42; INSERT OR REPLACE overwrites that row instead
        // of adding another.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4e48dd1533c209537e020a1605e8e134')")
      }

      // Drops only the two entity tables; room_master_table stays.
      public override fun dropAllTables(connection: SQLiteConnection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `CachedChat`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `CachedThread`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Hooks the invalidation tracker to this connection so the two tracked tables can report
        // changes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Clears Room's FTS sync triggers before a migration runs.
        DBUtil.dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsCachedChat: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, type, not-null, primary key position (1 for the sole key column, 0
        // for a non-key column) and no default value.
        _columnsCachedChat.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedChat.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedChat.put("sort", TableInfo.Column("sort", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedChat: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedChat: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedChat: TableInfo = TableInfo("CachedChat", _columnsCachedChat, _foreignKeysCachedChat, _indicesCachedChat)
        // read inspects the table as it exists in the file, and equals compares columns, foreign
        // keys and indices.
        val _existingCachedChat: TableInfo = TableInfo.read(connection, "CachedChat")
        // A mismatch returns false with an Expected/Found message, so CachedThread is not checked
        // once CachedChat fails.
        if (!_infoCachedChat.equals(_existingCachedChat)) {
          return ValidationResult(false, """
              |CachedChat(app.rennelia.CachedChat).
              | Expected:
              |""".trimMargin() + _infoCachedChat + """
              |
              | Found:
              |""".trimMargin() + _existingCachedChat)
        }
        val _columnsCachedThread: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedThread.put("chatId", TableInfo.Column("chatId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedThread.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedThread: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedThread: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedThread: TableInfo = TableInfo("CachedThread", _columnsCachedThread, _foreignKeysCachedThread, _indicesCachedThread)
        val _existingCachedThread: TableInfo = TableInfo.read(connection, "CachedThread")
        if (!_infoCachedThread.equals(_existingCachedThread)) {
          return ValidationResult(false, """
              |CachedThread(app.rennelia.CachedThread).
              | Expected:
              |""".trimMargin() + _infoCachedThread + """
              |
              | Found:
              |""".trimMargin() + _existingCachedThread)
        }
        // Reached only when both tables match.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // No shadow tables or views are listed, so only the two entity tables are tracked.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "CachedChat", "CachedThread")
  }

  public override fun clearAllTables() {
    // Passes false because neither table declares foreign keys, as the empty sets in
    // onValidateSchema show.
    super.performClear(false, "CachedChat", "CachedThread")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Keyed by WoxDao, with the converter list taken from WoxDao_Impl.
    _typeConvertersMap.put(WoxDao::class, WoxDao_Impl.Companion.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty because schema version 1 has no auto-migrations or specs.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun dao(): WoxDao = _woxDao.value
}

// Kotlin can't name the Java facade classes that hold these top-level functions, so these two stand in.
private object SQLite { fun execSQL(connection: SQLiteConnection, sql: String) = connection.execSQL(sql) }

/**
 * Follows the same pattern as SQLite and wraps Room's top-level dropFtsSyncTriggers.
 */
private object DBUtil { fun dropFtsSyncTriggers(connection: SQLiteConnection) = androidx.room.util.dropFtsSyncTriggers(connection) }
