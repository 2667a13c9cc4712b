/*
 * Writes a CachedThread row by binding chatId, then json, in placeholder order. An existing row
 * with the same chatId is replaced.
 */
package app.rennelia

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class CachedThreadInsertAdapter() : EntityInsertAdapter<CachedThread>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `CachedThread` (`chatId`,`json`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CachedThread) {
    statement.bindText(1, entity.chatId)
    statement.bindText(2, entity.json)
  }
}
