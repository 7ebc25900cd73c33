/*
 * Contract for passing events, with their options, and user properties on for delivery.
 */
package guru.core.analytics.impl

import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem

internal interface EventDeliver {
    fun deliverEvent(item: EventItem, options: AnalyticsOptions)

    fun deliverProperty(name: String, value: String)
}
