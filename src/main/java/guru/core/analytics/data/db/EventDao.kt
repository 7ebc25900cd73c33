/*
 * Room DAO that inserts one EventEntity row per call.
 */
package guru.core.analytics.data.db

import androidx.room.Dao
import androidx.room.Insert
import guru.core.analytics.data.db.model.EventEntity

@Dao
interface EventDao {
    @Insert
    fun addEvent(event: EventEntity)
}
