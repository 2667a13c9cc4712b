/*
 * Room access to the chat and thread cache. Chats are upserted or replaced as a whole list, and
 * cached thread JSON is read back by chat id.
 */
package app.rennelia

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface WoxDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveChats(items: List<CachedChat>)
    @Query("DELETE FROM CachedChat")
    suspend fun clearChats()
    /**
     * Runs as one transaction, so a failed save rolls back the delete.
     */
    @Transaction
    suspend fun replaceChats(items: List<CachedChat>) { clearChats(); saveChats(items) }
    @Query("SELECT * FROM CachedChat")
    suspend fun chats(): List<CachedChat>
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveThread(item: CachedThread)
    /**
     * Returns null when no thread is cached for the id.
     */
    @Query("SELECT json FROM CachedThread WHERE chatId=:id LIMIT 1")
    suspend fun thread(id: String): String?
}
