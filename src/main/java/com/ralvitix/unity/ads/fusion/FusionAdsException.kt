/*
 * An exception that carries a string error code besides its message.
 */
package com.ralvitix.unity.ads.fusion

class FusionAdsException(val code: String, message: String) : Exception(message)
