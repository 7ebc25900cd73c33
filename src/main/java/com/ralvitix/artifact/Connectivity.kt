/*
 * Reports which transports the device's default network uses, and sends each change to a Kotlin
 * listener and to a Unity GameObject. startupMonitor registers a default-network callback, and
 * each of its events runs checkConnection. checkConnection rebuilds the label list through
 * checkNetConnectivityInternal and checkNetConnection, compares it with lastConnectionTypes, and
 * delivers it only when it differs. registerListener and registerBroadcastReceiver only store
 * targets, which are read at each delivery, so they may be called before or after startup.
 * shutdownMonitor unregisters the callback and lets startupMonitor register a new one.
 */
package com.ralvitix.artifact

import android.content.BroadcastReceiver
import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.unity3d.player.UnityPlayer
import java.util.concurrent.atomic.AtomicBoolean

class Connectivity(private val context: Context) {
    /**
     * Set by the compareAndSet in startupMonitor and cleared in shutdownMonitor, so at most one
     * callback is registered at a time.
     */
    private val bound = AtomicBoolean(false)
    /**
     * Created on first use; used only to post the delayed recheck after onLost onto the main
     * thread.
     */
    private val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }
    private var broadcastReceiver: BroadcastReceiver? = null
    private var networkCallback: NetworkCallback? = null
    private var connectivityManager: ConnectivityManager? = null

    private var listener: ConnectivityEvent? = null
    private var gameObjectReceiverName: String? = null
    private var broadcastMethodName: String? = null

    /**
     * Starts empty, and checkNetConnection always adds at least one label, so the first check
     * after startup always counts as a change and is delivered.
     */
    private var lastConnectionTypes: Array<String> = arrayOf()

    init {
        connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }


    /**
     * Reads the active network at call time rather than any Network passed to a callback, so every
     * event reports the current default network.
     */
    private fun checkNetConnectivityInternal(): Array<String> {
        val result = mutableListOf<String>()
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        checkNetConnection(connectivityManager, result, network)
        return result.toTypedArray()
    }

    /**
     * One-off query, for example returning ["Wifi"] or ["None"]; it leaves lastConnectionTypes
     * unchanged, so it does not affect change detection.
     */
    fun checkNetConnectivity(): Array<String> {
        return checkNetConnectivityInternal()
    }

    /**
     * The two names become the target object and method of UnitySendMessage; delivery happens only
     * while both are non-null.
     */
    fun registerBroadcastReceiver(gameObjectReceiverName: String, broadcastMethodName: String) {
        this.gameObjectReceiverName = gameObjectReceiverName
        this.broadcastMethodName = broadcastMethodName
    }

    fun registerListener(listener: ConnectivityEvent) {
        this.listener = listener
    }

    /**
     * Targets and lastConnectionTypes are kept, so after a restart only a list that differs from
     * the last delivered one is sent.
     */
    fun shutdownMonitor() {
        networkCallback?.let { call ->
            connectivityManager?.unregisterNetworkCallback(call)
        }
        networkCallback = null
        bound.set(false)
    }

    fun startupMonitor() {
        // Atomic check-and-set makes a repeated call a no-op until shutdownMonitor, even when
        // calls race on different threads.
        if (!bound.compareAndSet(false, true)) {
            Log.d(TAG, "Connectivity Already bind!")
            return
        }

        val call: NetworkCallback = object : NetworkCallback() {
            private fun sendCurrentNetworkTypesDelay(connectivity: Connectivity) {
                val r = Runnable {
                    checkConnection(connectivity)
                }
                // The recheck runs 500 ms later on the main thread, so it reads whatever network
                // is the default by then instead of the one being lost.
                connectivity.mainHandler.postDelayed(r, 500)
            }

            override fun onAvailable(network: Network) {
                Log.d(TAG, "onAvailable")
                checkConnection(this@Connectivity)
            }

            override fun onLost(network: Network) {
                Log.d(TAG, "onLost")
                sendCurrentNetworkTypesDelay(this@Connectivity)
            }

            override fun onCapabilitiesChanged(
                network: Network, networkCapabilities: NetworkCapabilities
            ) {

                Log.d(TAG, "onCapabilitiesChanged")
                checkConnection(this@Connectivity)
            }
        }
        // Follows the system default network, so a switch from Wi-Fi to cellular arrives as events
        // on this one callback.
        connectivityManager?.registerDefaultNetworkCallback(call)
        networkCallback = call
    }

    fun unRegisterBroadcastReceiver() {
        gameObjectReceiverName = null
        broadcastMethodName = null
    }

    fun unRegisterListener() {
        this.listener = null
    }

    companion object {
        const val TAG = "Connectivity"

        const val CONNECTIVITY_MOBILE = "Mobile"
        const val CONNECTIVITY_WIFI = "Wifi"
        const val CONNECTIVITY_BLUETOOTH = "Bluetooth"
        const val CONNECTIVITY_VPN = "VPN"
        const val CONNECTIVITY_ETHERNET = "Ethernet"
        const val CONNECTIVITY_OTHER = "Other"
        const val CONNECTIVITY_NONE = "None"
        const val CONNECTIVITY_TETHER = "Tether"

        /**
         * Fills result with labels in a fixed order: Wifi, Ethernet, VPN, Mobile, Bluetooth. For
         * example, capabilities with both the Wi-Fi and VPN transports give [Wifi, VPN].
         */
        private fun checkNetConnection(
            connectivityManager: ConnectivityManager,
            result: MutableList<String>,
            network: Network?
        ) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            // A network without the INTERNET capability, or a null network with no capabilities,
            // is reported only as None, whatever its transports.
            if (networkCapabilities == null || !networkCapabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET
                )
            ) {
                result.add(CONNECTIVITY_NONE);
            } else {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_WIFI_AWARE
                    )
                ) {
                    result.add(CONNECTIVITY_WIFI)
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    result.add(CONNECTIVITY_ETHERNET)
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    result.add(CONNECTIVITY_VPN)
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    result.add(CONNECTIVITY_MOBILE)
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    result.add(CONNECTIVITY_BLUETOOTH)
                }
                // Covers an internet-capable network whose transports match none of the checks
                // above, which is then labelled Other.
                if (result.isEmpty() && networkCapabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET
                    )
                ) {
                    result.add(CONNECTIVITY_OTHER)
                }
                if (result.isEmpty()) {
                    result.add(CONNECTIVITY_NONE);
                }
            }
        }

        /**
         * Maps the single NetworkInfo type to one label: the three mobile types become Mobile,
         * WiMAX becomes Wifi, and any unlisted type becomes Other.
         */
        private fun checkNetConnectionLegacy(
            connectivityManager: ConnectivityManager,
            result: MutableList<String>,
        ) {
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected) {
                result.add(CONNECTIVITY_NONE)
            } else {
                when (activeNetworkInfo.type) {
                    ConnectivityManager.TYPE_WIFI -> result.add(CONNECTIVITY_WIFI)
                    ConnectivityManager.TYPE_MOBILE,
                    ConnectivityManager.TYPE_MOBILE_DUN,
                    ConnectivityManager.TYPE_MOBILE_HIPRI -> result.add(CONNECTIVITY_MOBILE)
                    ConnectivityManager.TYPE_ETHERNET -> result.add(CONNECTIVITY_ETHERNET)
                    ConnectivityManager.TYPE_WIMAX -> result.add(CONNECTIVITY_WIFI)
                    ConnectivityManager.TYPE_BLUETOOTH -> result.add(CONNECTIVITY_BLUETOOTH)
                    ConnectivityManager.TYPE_VPN -> result.add(CONNECTIVITY_VPN)
                    else -> result.add(CONNECTIVITY_OTHER)
                }
            }
        }


        /**
         * Locks on the companion object, so callback threads and main-thread rechecks compare and
         * store lastConnectionTypes one at a time.
         */
        @Synchronized
        private fun checkConnection(c: Connectivity) {
            val currentConnectionTypes = c.checkNetConnectivityInternal()
            Log.d(TAG, "currentConnectionTypes: " + currentConnectionTypes.joinToString(","))
            Log.d(TAG, "lastConnectionTypes: " + c.lastConnectionTypes.joinToString(","))

            // contentEquals also compares order, which checkNetConnection fixes, so the same
            // transports always give equal arrays.
            if (currentConnectionTypes.contentEquals(c.lastConnectionTypes)) {
                Log.d(TAG, "Connectivity Not changed!")
                return
            } else {
                Log.d(TAG, "Connectivity Changed!")
            }

            // Stored before delivery, so a later identical result is suppressed.
            c.lastConnectionTypes = currentConnectionTypes

            c.listener?.OnNetConnectivityChanging(currentConnectionTypes)

            if (c.gameObjectReceiverName != null && c.broadcastMethodName != null) {

                // Unity receives one comma-joined string, for example "Wifi,VPN".
                UnityPlayer.UnitySendMessage(
                    c.gameObjectReceiverName!!,
                    c.broadcastMethodName!!,
                    currentConnectionTypes.joinToString(",")
                );
            }
        }

    }
}
