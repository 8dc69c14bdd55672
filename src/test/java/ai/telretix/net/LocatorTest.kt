/*
 * Tests that the loop posts a location once per distinct fix and never without permission. at()
 * gives Robolectric's LocationManager a GPS fix at the given latitude, with longitude 13.4,
 * accuracy 20 and the current time.
 */
package ai.telretix.net

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Gateway

class LocatorTest : AppCase() {
    private fun at(latitude: Double) = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        .setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; longitude = 13.4; accuracy = 20f; time = System.currentTimeMillis()
        })

    @Test fun `the loop sends a new location once`() {
        // The fine permission alone is enough for Locator.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        at(52.5)
        val key = signedIn()
        val node = Gateway.nodes.getValue(nodeId)
        until { node.location != null }
        // Stopping the loop keeps a later tick from racing the direct tick below.
        stopLoop() // its tick has finished
        assertEquals(52.5, node.location!!.getDouble("latitude"), 0.0)
        assertEquals(20.0, node.location!!.getDouble("accuracy"), 0.0)
        node.location = null
        // The fix is unchanged, so its JSON equals the saved text and nothing is posted; location
        // stays null.
        Locator.tick(key, nodeId)
        assertNull(node.location)
    }

    @Test fun `nothing is sent without the permission`() {
        // No permission is granted, so tick returns before reading any location.
        at(48.1)
        val key = signedIn()
        Locator.tick(key, nodeId)
        assertNull(Gateway.nodes.getValue(nodeId).location)
    }
}
