/*
 * Tests Updater against the Gateway's update endpoints. Gateway.build sets the offered version
 * code, version and file bytes, served at /downloads/telretix-<version>.apk. By default the
 * Gateway offers code 17, "1.3.5"; newerFound raises it to 18.
 */
package ai.telretix.net

import android.content.Intent
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Gateway

class UpdaterTest : AppCase() {
    /**
     * 200,000 bytes of a repeating pattern, so a truncated or reordered download fails the
     * comparison.
     */
    private val apk = ByteArray(200_000) { it.toByte() }

    /** Each test offers a version of its own, since Updater's state outlives a test. */
    private fun newerFound(version: String) {
        Gateway.build = Triple(18, version, apk)
        Updater.check()
        until { Updater.state.value.version == version }
    }

    @Test fun `a newer build is found`() {
        newerFound("1.4.0")
        // A found build leaves only the version in the state, with no message.
        assertEquals(UpdateState(version = "1.4.0"), Updater.state.value)
    }

    @Test fun `up to date says so unless quiet`() {
        // quiet = false asks for a message even when no newer build is found.
        Updater.check(quiet = false)
        until { Updater.state.value.message?.startsWith("You have") == true }
        assertEquals(UpdateState(message = "You have the latest version (1.3.5)."), Updater.state.value)
    }

    @Test fun `update downloads the build and hands it to the installer`() {
        newerFound("1.4.1")
        Updater.update(app)
        until { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer gets a content Uri for cache/updates/telretix.apk, not a file path.
        assertEquals("content://ai.telretix.net.files/updates/telretix.apk", install.data.toString())
        // Only the read-grant bit is compared; other flags may also be set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertArrayEquals(apk, File(app.cacheDir, "updates/telretix.apk").readBytes())
    }
}
