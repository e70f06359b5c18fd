/*
 * Opens one Room database per process with double-checked locking. The volatile field lets later
 * calls skip the lock, and the second null check stops two threads from building it.
 */
package com.cysafen.player.core.database

import android.content.Context
import androidx.room.Room

/** The app's single [AppDatabase] (file "player.db"). */
object DatabaseProvider {
    @Volatile
    private var instance: AppDatabase? = null

    fun get(c: Context): AppDatabase =
        instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(c.applicationContext ?: c, AppDatabase::class.java, "player.db")
                .fallbackToDestructiveMigration()
                .build()
                .also { instance = it }
        }
}
