/*
 * Tests the VPN path. Net.connect starts TelretixVpn, runService plays Android running it, and
 * ShadowCervernet.started holds the engine's start arguments, or null once it has stopped. connect
 * signs in, connects, runs the service with the intent Net started, and waits until Net reports
 * connected.
 */
package ai.telretix.net

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.ShadowCervernet

class TunnelTest : AppCase() {
    private val notices get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** Android runs the service with the intent that Net started it with. */
    private fun runService(intent: Intent = shadowOf(app).nextStartedService) =
        Robolectric.buildService(TelretixVpn::class.java, intent).create().startCommand(0, 1).get()

    private fun connect(): String {
        val key = signedIn()
        Net.connect()
        until { shadowOf(app).peekNextStartedService() != null }
        runService()
        until { Net.state.value.connected }
        return key
    }

    @Test fun `connect starts the engine and the loop reads it`() {
        computer("Work Laptop")
        val key = connect()
        // The engine's arguments after the first three must be the key and the node name.
        assertEquals(listOf(key, "robolectric-robolectric"), ShadowCervernet.started!!.drop(3))
        assertFalse(Net.state.value.connecting)
        Net.refresh()
        until { Net.state.value.computers.firstOrNull()?.connected == true }
        // The laptop is expected to be reached directly, under its host name.
        assertEquals("direct", Net.state.value.computers[0].via)
        assertEquals("work-laptop", Net.state.value.computers[0].host)
    }

    @Test fun `disconnect stops the engine and shows the off notice`() {
        connect()
        Net.disconnect()
        // Disconnect also works through a service start, which must be run before the engine
        // stops.
        runService()
        until { !Net.state.value.connected }
        assertNull(ShadowCervernet.started)
        assertEquals("Telretix is off", shadowOf(notices.single()).contentTitle)
    }

    @Test fun `a failed start says why`() {
        signedIn()
        // The intent has an ip that is not an address, so the start fails. The message names that
        // value, and the off notice appears.
        runService(Intent(app, TelretixVpn::class.java).putExtra("ip", "not-an-address").putExtra("key", "k").putExtra("token", "t"))
        until { notices.isNotEmpty() }
        assertTrue(Net.state.value.message!!.contains("not-an-address"))
        assertFalse(Net.state.value.connected)
        assertNull(ShadowCervernet.started)
    }
}
