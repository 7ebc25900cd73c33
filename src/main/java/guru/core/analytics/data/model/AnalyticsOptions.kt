/*
 * Options for one delivered event; priority defaults to 0.
 */
package guru.core.analytics.data.model

data class AnalyticsOptions(val priority: Int = 0)
