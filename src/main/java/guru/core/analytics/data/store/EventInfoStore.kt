package guru.core.analytics.data.store

import com.google.gson.Gson
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.model.EventItem
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the user properties and turns events into their stored form.
 */
object EventInfoStore {
    private val gson = Gson()
    private val userProperties = ConcurrentHashMap<String, String>()

    fun setUserProperty(name: String, value: String) {
        userProperties[name] = value
    }

    /**
     * Carries the event's parameters and the user properties set so far.
     */
    fun deriveEvent(item: EventItem, priority: Int): EventEntity = EventEntity(
        event = item.eventName,
        timestamp = System.currentTimeMillis(),
        priority = priority,
        json = gson.toJson(mapOf("params" to item.values, "properties" to userProperties.toMap()))
    )
}
