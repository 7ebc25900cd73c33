package com.ralvitix.artifact

/**
 * Receives the connection types whenever they change; Unity's side implements it as a proxy.
 */
interface ConnectivityEvent {
    fun OnNetConnectivityChanging(connectionTypes: Array<String>)
}
