/*
 * Robolectric tests of Connectivity. Each step sets the active network's capabilities through the
 * shadow ConnectivityManager and idles the main looper. It then checks one of three things: the
 * type lists given to the ConnectivityEvent listener, the UnitySendMessage lines printed to
 * System.out, or checkNetConnectivity.
 */
package com.ralvitix.artifact

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_LOWPAN
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class ConnectivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!
    private val connectivity = Connectivity(app)
    private val received = mutableListOf<List<String>>()
    private val listener = object : ConnectivityEvent {
        override fun OnNetConnectivityChanging(connectionTypes: Array<String>) {
            received += connectionTypes.toList()
        }
    }

    /**
     * internet defaults to true; without NET_CAPABILITY_INTERNET the network reads as None,
     * whatever its transports.
     */
    private fun setTransports(vararg transports: Int, internet: Boolean = true) {
        val caps = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(caps).addTransportType(it) }
        if (internet) shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Runs everything queued on the main looper, so whatever the change posted there is
        // handled before setTransports returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** What UnityPlayer's stand-in printed while [block] ran. */
    private fun unityMessages(block: () -> Unit): String {
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true))
        try {
            block()
        } finally {
            System.setOut(console)
        }
        // Trimmed, so a run that prints nothing compares equal to an empty string.
        return out.toString().trim()
    }

    private fun monitor() {
        connectivity.registerListener(listener)
        // These two names become the first two fields of each UnitySendMessage line.
        connectivity.registerBroadcastReceiver("NetObject", "OnNetChanged")
        connectivity.startupMonitor()
    }

    @Test
    fun changeIsSentOnceToListenerAndUnity() {
        monitor()
        val sent = unityMessages {
            // The same two transports are set twice in opposite orders; only one delivery is
            // expected, with VPN before Mobile either way.
            setTransports(TRANSPORT_VPN, TRANSPORT_CELLULAR)
            setTransports(TRANSPORT_CELLULAR, TRANSPORT_VPN)
        }
        assertEquals(listOf(listOf("VPN", "Mobile")), received)
        assertEquals("UnitySendMessage(NetObject, OnNetChanged, VPN,Mobile)", sent)
    }

    @Test
    fun typesFollowTheCapabilities() {
        setTransports(TRANSPORT_WIFI, internet = false)
        assertEquals(listOf("None"), connectivity.checkNetConnectivity().toList())
        // LOWPAN has no name of its own here and reads as Other.
        setTransports(TRANSPORT_LOWPAN)
        assertEquals(listOf("Other"), connectivity.checkNetConnectivity().toList())
        setTransports(TRANSPORT_CELLULAR, TRANSPORT_ETHERNET, TRANSPORT_WIFI)
        // The order is fixed as Wifi, Ethernet, Mobile, not the order in which the transports were
        // added.
        assertEquals(listOf("Wifi", "Ethernet", "Mobile"), connectivity.checkNetConnectivity().toList())
    }

    @Test
    fun unregisteringAndShutdownStopDelivery() {
        monitor()
        // A second startupMonitor is expected not to double the deliveries.
        connectivity.startupMonitor()
        connectivity.unRegisterBroadcastReceiver()
        assertEquals("", unityMessages { setTransports(TRANSPORT_WIFI) })
        // Unregistering the receiver silences Unity only; the listener still gets Wifi.
        assertEquals(listOf(listOf("Wifi")), received)
        connectivity.unRegisterListener()
        // With no listener registered, the Ethernet change reaches nobody.
        setTransports(TRANSPORT_ETHERNET)
        connectivity.registerListener(listener)
        connectivity.shutdownMonitor()
        setTransports(TRANSPORT_CELLULAR)
        // The listener is back but the monitor is shut down, so Cellular is not delivered.
        assertEquals(listOf(listOf("Wifi")), received)
        connectivity.startupMonitor()
        setTransports(TRANSPORT_VPN)
        // Restarting resumes delivery, but startup alone reports nothing: the current Cellular
        // state never arrives, only the later VPN change.
        assertEquals(listOf(listOf("Wifi"), listOf("VPN")), received)
    }
}
