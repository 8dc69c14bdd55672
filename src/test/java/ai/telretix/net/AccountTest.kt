/*
 * Tests sign-in by device flow, check-in, refresh, sign-out and Api.call's error messages against
 * the local Gateway. Each test starts from AppCase's fresh App. signIn drives Net until it opens
 * the verification page. Fetching that page with readText plays the person approving or declining,
 * and the tests then wait for Net's polling to notice.
 */
package ai.telretix.net

import android.os.Looper
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Gateway

class AccountTest : AppCase() {
    /** Starts a sign-in; gives the page that Net opened on the main thread. */
    private fun signIn(): String {
        var opened: String? = null
        // The callback also asserts that Net opens the page on the main thread.
        Net.signIn { opened = it; assertTrue(Looper.myLooper() == Looper.getMainLooper()) }
        until { opened != null }
        assertEquals(opened, Net.state.value.verificationUri)
        // The Gateway builds verification_uri as ".../device?user_code=CODE", so the page ends
        // with the user code.
        assertTrue(opened!!.endsWith(Net.state.value.userCode!!))
        return opened!!
    }

    @Test fun `sign in by device flow`() {
        computer("Work Laptop", "linux", "claude")
        // The page sets the code's answer to Gateway.person; Net's next poll gets "approved" with
        // a new key for that account.
        URL(signIn()).readText() // the person approves in the browser
        until { AskComputer.state.value.computers.isNotEmpty() && Net.state.value.computers.isNotEmpty() }
        assertTrue(Net.state.value.signedIn)
        assertNull(Net.state.value.userCode)
        // The key Net saved must belong to the person who approved.
        assertEquals(Gateway.person, Gateway.keys[prefs.getString("api_key", null)])
        assertEquals("Work Laptop", AskComputer.state.value.computers.single().name)
    }

    @Test fun `a declined sign-in says so`() {
        // Appended to the existing query, decline=1 makes the page record "", which the poll
        // reports as access_denied.
        URL(signIn() + "&decline=1").readText()
        until { Net.state.value.message != null }
        assertEquals("Sign-in was declined in the browser.", Net.state.value.message)
        assertFalse(Net.state.value.signedIn)
        assertNull(Net.state.value.verificationUri)
    }

    @Test fun `check in and refresh list the other computers`() {
        // New nodes now start pending, so the check-in reply carries approve_email, the account,
        // which the expected waiting message quotes.
        Gateway.approvals = true
        computer("Work Laptop")
        computer("Pixel 7", "android")
        signedIn()
        val me = Gateway.nodes.getValue(nodeId)
        assertEquals("robolectric-robolectric", me.sent.getString("name"))
        assertEquals(me.ip, Net.state.value.ip)
        val laptop = Gateway.nodes.values.first { it.sent.optString("label") == "Work Laptop" }
        // The Gateway also returns Pixel 7 among the peers, yet the expected list holds only the
        // laptop, so Net leaves the android node out.
        assertEquals(listOf(Computer("Work Laptop", "work-laptop", laptop.ip, true, false, "")), Net.state.value.computers)
        assertEquals("Waiting for approval: open the link we emailed to you@example.com.", Net.state.value.message)

        computer("Build Box's VM")
        Net.refresh()
        until { Net.state.value.computers.size == 2 }
        // computer() turns the label into "build-box's-vm"; the expected host has no apostrophe.
        assertEquals("build-boxs-vm", Net.state.value.computers[1].host)
    }

    @Test fun `sign out deregisters and forgets`() {
        val key = signedIn()
        Net.signOut()
        until { !Net.state.value.signedIn && Net.state.value.ip == null }
        // After sign-out the state must equal a fresh UiState that keeps only the name.
        assertEquals(UiState(name = "robolectric-robolectric"), Net.state.value)
        assertTrue(Gateway.nodes.isEmpty())
        assertFalse(key in Gateway.keys)
        assertNull(prefs.getString("api_key", null))
    }

    @Test fun `Api call's errors`() {
        // exceptionOrNull()!! fails the test if the call succeeds instead of throwing.
        fun error(path: String, key: String?) = runCatching { Api.call("DELETE", path, key) }.exceptionOrNull()!!.message
        // An unknown key gets 401 from the Gateway, which Api.call turns into the expiry message.
        assertEquals("Your sign-in expired. Sign in again.", error("/v2/net/nodes/x", "wrong"))
        assertEquals("No such node.", error("/v2/net/nodes/x", Gateway.newKey()))
        // /downloads/ paths answer 404 with an empty body, so only the generic status message is
        // left.
        assertEquals("Telretix answered 404", error("/downloads/x", null))
    }
}
