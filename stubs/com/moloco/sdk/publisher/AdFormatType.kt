// Stand-in for the Moloco SDK's ad format types.
package com.moloco.sdk.publisher

enum class AdFormatType {
    BANNER, MREC;

    fun toTitlecase() = name.lowercase().replaceFirstChar { it.uppercase() }
}
