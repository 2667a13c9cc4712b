/*
 * Writes a CachedChat row by binding id, json and sort to the three placeholders, in that order. A
 * row whose id clashes is replaced.
 */
package app.rennelia

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class CachedChatInsertAdapter() : EntityInsertAdapter<CachedChat>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `CachedChat` (`id`,`json`,`sort`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CachedChat) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.json)
    statement.bindText(3, entity.sort)
  }
}
