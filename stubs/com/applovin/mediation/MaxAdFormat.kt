// Stand-in for AppLovin MAX's ad formats.
package com.applovin.mediation

enum class MaxAdFormat { BANNER, LEADER, MREC }
