/*
 * Room database over CachedChat and CachedThread at schema version 1. Each open call builds a new
 * instance on the file wox.db.
 */
package app.rennelia

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [CachedChat::class, CachedThread::class], version = 1)
abstract class WoxDb : RoomDatabase() { abstract fun dao(): WoxDao; companion object { fun open(context: Context): WoxDb = Room.databaseBuilder(context, WoxDb::class.java, "wox.db").build() } }
