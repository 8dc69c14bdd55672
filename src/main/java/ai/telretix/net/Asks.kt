/*
 * Keeps the phone's pending asks from the gateway in a StateFlow and carries out the three answers
 * to one: deny, receive (download the offered files) and send (upload picked files). update
 * replaces the whole list from the gateway's JSON. deny removes the ask locally once the gateway
 * accepts. receive and send only set a note, and send also sets sending; neither touches the list,
 * which changes at the next update. Every call here blocks on the network, so callers must run
 * them off the main thread, where Android refuses network access.
 */
package ai.telretix.net

import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/** Your computers' asks: a request for files from this phone, or an offer ("send") of files to it. */
object Asks {
    private val _state = MutableStateFlow(AsksState())
    val state: StateFlow<AsksState> = _state

    /** The gateway's list of pending asks becomes the state. */
    fun update(ctx: Context, json: JSONObject) {
        // A reply without "asks" gives an empty list, so the state is cleared rather than kept.
        val arr = json.optJSONArray("asks") ?: JSONArray()
        val asks = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val files = o.optJSONArray("files") ?: JSONArray()
            // A file entry missing name or url throws JSONException, which update does not catch.
            val offered = (0 until files.length()).map { files.getJSONObject(it).run { Offered(getString("name"), getString("url")) } }
            // Missing fields fall back to optString's "" and to max 1.
            Ask(o.getString("id"), o.optString("kind"), o.optString("reason"), o.optInt("max", 1), o.optString("from"), o.optString("upload_url"), offered)
        }
        // Only the list is replaced; note and sending keep their values.
        _state.update { it.copy(asks = asks) }
    }

    fun deny(key: String, ask: Ask) {
        try {
            // If Api.call throws, the ask stays listed and the exception's message becomes the
            // note.
            Api.call("POST", "/v2/net/asks/${ask.id}/deny", key)
            _state.update { s -> s.copy(asks = s.asks.filter { it.id != ask.id }) }
        } catch (e: Exception) {
            _state.update { it.copy(note = e.message) }
        }
    }

    /** Save the offered files in Downloads, then tell the gateway they were taken. */
    fun receive(ctx: Context, key: String, ask: Ask) {
        val note = try {
            // This is the app's own Downloads folder on external storage, not the shared one. The
            // !! throws when that storage is unavailable, and the catch below turns the failure
            // into a note.
            val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.apply { mkdirs() }
            // File(f.name).name keeps only the last path part, so "../x/notes.txt" is saved as
            // notes.txt inside dir. Equal names overwrite each other. A failed download leaves
            // earlier files saved and skips the taken call.
            for (f in ask.files) File(dir, File(f.name).name).writeBytes(http("GET", f.url, key))
            // Taken is reported only after every file is saved.
            Api.call("POST", "/v2/net/asks/${ask.id}/taken", key)
            "Saved ${ask.files.joinToString { it.name }} to Downloads."
        } catch (e: Exception) {
            "Couldn't save the files: ${e.message}"
        }
        _state.update { it.copy(note = note) }
    }

    /** Upload the picked files, at most ask.max, in answer to an ask. */
    fun send(ctx: Context, key: String, ask: Ask, uris: List<Uri>) {
        // Sending is set and the old note is cleared before any upload, so the UI can show
        // progress for this ask.
        _state.update { it.copy(sending = ask.id, note = null) }
        // With max 1 and two picked files, only the first is uploaded.
        val picked = uris.take(ask.max)
        val note = try {
            for (uri in picked) {
                val bytes = ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                // The name comes from the Uri's last segment and is form-encoded, so "a b.txt"
                // becomes "a+b.txt"; the name "file" is used when the Uri has no segment.
                http("POST", ask.uploadUrl + "?name=" + URLEncoder.encode(uri.lastPathSegment ?: "file", "UTF-8"), key, bytes)
            }
            "Sent ${picked.size} file(s) to ${ask.from}."
        } catch (e: Exception) {
            "Couldn't send the files: ${e.message}"
        }
        // Sending is cleared on success and on failure alike.
        _state.update { it.copy(sending = null, note = note) }
    }

    /**
     * Makes one blocking request with the key as a bearer token. A body makes it an upload; the
     * reply's bytes are returned.
     */
    private fun http(method: String, url: String, key: String, body: ByteArray? = null): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("Authorization", "Bearer $key")
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body) }
        }
        try {
            // Reading responseCode sends the request. Any status from 400 up becomes ApiError
            // carrying the number, e.g. 404 gives "Telretix answered 404".
            if (conn.responseCode >= 400) throw ApiError("Telretix answered ${conn.responseCode}")
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }
}
