/*
 * Room database for BufferEvent rows, whose EventType columns go through Converters. Callers reach
 * the tables through eventDao on the single instance that getDatabase returns.
 */
package com.renvatro.android.vigicontrol.database.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.renvatro.android.vigicontrol.model.buffer.BufferEvent

@Database(entities = [BufferEvent::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class DBEvent : RoomDatabase() {
    abstract fun eventDao(): EventDao

    companion object {
        @Volatile
        private var INSTANCE: DBEvent? = null

        /**
         * The check and the build both run under the companion's lock, so concurrent first calls
         * build exactly one database. Every later call returns the stored instance.
         */
        fun getDatabase(context: Context): DBEvent {
            synchronized(this) {
            if (INSTANCE == null) {
                // Queries are allowed on the main thread. A schema version change drops and
                // recreates the tables instead of migrating them, which discards any stored
                // events.
                INSTANCE = Room
                    .databaseBuilder(
                        context.applicationContext,
                        DBEvent::class.java,
                        "eventdb"
                    )
                    .allowMainThreadQueries()
                    .fallbackToDestructiveMigration()
                    .build()
            }
            return INSTANCE!!
            }
        }
    }
}
