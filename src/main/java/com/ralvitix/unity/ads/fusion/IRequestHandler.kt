package com.ralvitix.unity.ads.fusion

/**
 * Receives the result of a request; Unity's side implements it as a proxy.
 */
interface IRequestHandler {
    fun onResponse(result: InvokeResult)
}
