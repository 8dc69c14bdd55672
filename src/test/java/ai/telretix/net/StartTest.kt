/*
 * Checks that App, made from the manifest, brings Net up signed out with its default name saved,
 * and that Feedback records an uncaught crash.
 */
package ai.telretix.net

import java.io.File
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppCase() {
    @Test fun `Robolectric creates App from the manifest and App brings the parts up`() {
        assertTrue(app is App)
        assertEquals("robolectric-robolectric", Net.state.value.name)
        assertEquals("robolectric-robolectric", prefs.getString("name", null))
        assertEquals(false, Net.state.value.signedIn)
    }

    @Test fun `Feedback keeps an uncaught crash's report`() {
        // The exception is uncaught on that thread, so Feedback's default handler writes crash.txt
        // before the thread ends; join waits for that.
        thread { throw IllegalStateException("boom") }.join()
        assertTrue(File(app.filesDir, "crash.txt").readText().contains("IllegalStateException: boom"))
    }
}
