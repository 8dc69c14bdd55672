/*
 * Tests answering asks through Net: listing, deny, accepting offered files, sending picked files,
 * and the notes left by failures. ask() makes an ask as another node of the same account would,
 * addressed to this phone's node id. It then refreshes and waits until the loop's poll puts the
 * ask into Asks.state.
 */
package ai.telretix.net

import android.net.Uri
import android.os.Environment
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import stubs.Gateway

class AsksTest : AppCase() {
    /** Work Laptop asks this phone, as another node would; the loop's next poll lists it. */
    private fun ask(kind: String, max: Int = 1, vararg files: String): Ask {
        // Each offered file's content is "<name>'s text", which the Gateway serves back on
        // download.
        val body = JSONObject().put("device", nodeId).put("kind", kind).put("reason", "for the report").put("max", max)
            .put("from", "Work Laptop").put("files", JSONArray(files.map { JSONObject().put("name", it).put("content", "$it's text") }))
        val id = Api.call("POST", "/v2/net/asks", Gateway.newKey(), body).getString("id")
        Net.refresh()
        until { Asks.state.value.asks.any { it.id == id } }
        // single() assumes exactly one open ask for this node.
        return Asks.state.value.asks.single()
    }

    @Test fun `the loop lists the asks`() {
        signedIn()
        val ask = ask("send", 1, "notes.txt")
        assertEquals("Work Laptop", ask.from)
        // The Gateway builds each file's url as URL/v2/net/asks/<id>/files/<name>.
        assertEquals(listOf(Offered("notes.txt", "${Gateway.URL}/v2/net/asks/${ask.id}/files/notes.txt")), ask.files)
        assertEquals(true, ask.isSend)
    }

    @Test fun `deny tells the gateway no`() {
        signedIn()
        val ask = ask("files")
        Net.denyAsk(ask)
        until { Asks.state.value.asks.isEmpty() }
        // The Gateway marks the ask closed.
        assertFalse(Gateway.asks.getValue(ask.id).open)
    }

    @Test fun `accept saves the offered files`() {
        signedIn()
        Net.acceptSend(ask("send", 1, "notes.txt", "plan.md"))
        // The list empties because taken closes the ask and the next poll leaves it out.
        until { Asks.state.value.asks.isEmpty() }
        assertEquals("Saved notes.txt, plan.md to Downloads.", Asks.state.value.note)
        assertEquals("plan.md's text", File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "plan.md").readText())
    }

    @Test fun `send uploads the picked files up to the ask's max`() {
        signedIn()
        val ask = ask("files", 1)
        // Two files are picked against a max of 1.
        val picked = listOf("a.txt", "b.txt").map { Uri.fromFile(File(app.cacheDir, it).apply { writeText("$it here") }) }
        Net.sendAsk(ask, picked)
        until { Asks.state.value.asks.isEmpty() && Asks.state.value.sending == null }
        assertEquals("Sent 1 file(s) to Work Laptop.", Asks.state.value.note)
        // Only a.txt reached the Gateway, stored under the name taken from its Uri's last segment.
        assertEquals(mapOf("a.txt" to "a.txt here"), Gateway.asks.getValue(ask.id).uploads.mapValues { String(it.value) })
    }

    @Test fun `a failed download or upload leaves its note`() {
        val key = signedIn()
        val ask = ask("send", 1, "notes.txt")
        // This is called directly and runs synchronously. Changing the url to gone.txt makes the
        // Gateway answer 404, which http reports by status alone.
        Asks.receive(app, key, ask.copy(files = listOf(Offered("gone.txt", ask.files[0].url.replace("notes", "gone")))))
        assertEquals("Couldn't save the files: Telretix answered 404", Asks.state.value.note)
        // The ask id "none" makes the Gateway answer 404 "No such ask." to the upload.
        Asks.send(app, key, ask.copy(uploadUrl = "${Gateway.URL}/v2/net/asks/none/files"), listOf(Uri.fromFile(File(app.cacheDir, "c.txt").apply { writeText("c") })))
        assertEquals("Couldn't send the files: Telretix answered 404", Asks.state.value.note)
    }
}
