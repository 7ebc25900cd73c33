/*
 * Room database with a single table of EventEntity rows, kept in the file guru_analytics.db.
 * initialize builds it into a volatile static, and getInstance hands that out, throwing
 * IllegalStateException until initialize has run.
 */
package guru.core.analytics.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import guru.core.analytics.data.db.model.EventEntity

@Database(entities = [EventEntity::class], version = 1, exportSchema = false)
abstract class GuruAnalyticsDatabase : RoomDatabase() {
    abstract fun eventDao(): EventDao

    companion object {
        private const val NAME = "guru_analytics.db"

        @Volatile
        private var instance: GuruAnalyticsDatabase? = null

        /**
         * Each call builds a new database that replaces the last one; using the application
         * context keeps no activity alive.
         */
        fun initialize(context: Context) {
            // Events are delivered on the caller's thread, the main one included.
            instance = Room.databaseBuilder(context.applicationContext, GuruAnalyticsDatabase::class.java, NAME)
                .allowMainThreadQueries()
                .build()
        }

        fun getInstance(): GuruAnalyticsDatabase =
            checkNotNull(instance) { "GuruAnalyticsDatabase is not initialized" }
    }
}
