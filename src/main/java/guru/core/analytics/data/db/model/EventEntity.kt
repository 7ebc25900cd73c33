package guru.core.analytics.data.db.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The stored form of an event: its name, time, priority, and its parameters and the user
 * properties as JSON.
 */
@Entity(tableName = "event")
data class EventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val event: String,
    val timestamp: Long,
    val priority: Int,
    val json: String
)
