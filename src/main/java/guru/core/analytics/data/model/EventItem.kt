/*
 * An event's name and its parameter map, which is empty unless given.
 */
package guru.core.analytics.data.model

data class EventItem(val eventName: String, val values: Map<String, Any> = emptyMap())
