/*
 * One request's outcome: id, success flag, result, message, optional error code.
 */
package com.ralvitix.unity.ads.fusion

data class InvokeResult(
    val requestId: Int,
    val success: Boolean,
    val result: Any?,
    val message: String,
    val errorCode: String? = null
)
