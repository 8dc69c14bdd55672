/*
 * Keeps one app-wide StateFlow of sign-in, mesh and tunnel status, and drives it from REST calls
 * and the local tunnel engine. init must run first, because it sets the application context that
 * prefs and every later call read; it also restores the stored device name and starts the
 * background loop when an API key is saved. Sign-in uses a device-code flow that polls until the
 * browser approves, then stores the key and starts the loop. Each loop tick either checks in with
 * the registry (disconnected) or reads engine status (connected), then polls asks and sends a
 * location tick. The tunnel service reports back through engineStarted, engineFailed and
 * engineStopped, which update the same state.
 */
package ai.telretix.net

import ai.telretix.cervernet.Cervernet
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/** Mesh sign-in, node registration and tunnel state, backed by the v2 REST API. */
object Net {
    const val GATEWAY = "https://gateway.example"

    /**
     * SupervisorJob keeps one failing launch from cancelling the other coroutines in this scope;
     * IO suits the blocking network and engine calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    private lateinit var app: Context
    /**
     * Lazy so prefs is first read after init has set app; touching it before init throws because
     * app is still uninitialized.
     */
    private val prefs by lazy { app.getSharedPreferences("telretix", Context.MODE_PRIVATE) }
    /**
     * The single background loop, kept so startLoop and signOut can cancel it.
     */
    private var loop: Job? = null

    fun init(context: Context) {
        app = context.applicationContext
        // The name is generated once and persisted, so later launches reuse the stored value.
        val name = prefs.getString("name", null) ?: deviceName().also {
            prefs.edit().putString("name", it).apply()
        }
        _state.value = UiState(signedIn = prefs.getString("api_key", null) != null, name = name)
        if (_state.value.signedIn) startLoop()
    }

    private fun deviceName(): String {
        // Runs of non-alphanumerics collapse to one hyphen and edge hyphens are trimmed, e.g.
        // "Google Pixel 7" becomes "google-pixel-7".
        val n = "${Build.MANUFACTURER} ${Build.MODEL}".lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
        // Falls back to "android" when nothing alphanumeric remains, and caps the result at 40
        // characters.
        return n.ifEmpty { "android" }.take(40)
    }

    // ── Sign-in: device flow ─────────────────────────────────────────────

    fun signIn(open: (String) -> Unit) {
        scope.launch {
            _state.update { it.copy(connecting = true, message = null) }
            try {
                // The response supplies the verification URI, user code, device code, and optional
                // poll interval and expiry used below.
                val device = Api.call("POST", "/v2/auth/device", null, JSONObject().put("machine_name", _state.value.name))
                val url = device.getString("verification_uri")
                _state.update { it.copy(userCode = device.optString("user_code"), verificationUri = url, connecting = false) }
                // The callback runs on the main thread so it can touch UI.
                launch(Dispatchers.Main) { open(url) }

                // A missing interval defaults to 5 s and any value is clamped to 3..10, so a
                // server asking for 1 s is polled every 3 s.
                val interval = device.optInt("interval", 5).coerceIn(3, 10)
                // Without expires_in the flow waits 600 s, i.e. ten minutes.
                val deadline = System.currentTimeMillis() + device.optInt("expires_in", 600) * 1000L
                // cancelSignIn clears userCode, which ends this loop at its next check; it then
                // exits quietly because the timeout below only throws while userCode is still set.
                while (System.currentTimeMillis() < deadline && _state.value.userCode != null) {
                    delay(interval * 1000L)
                    // A failed poll request is skipped and the loop keeps waiting rather than
                    // aborting sign-in.
                    val poll = runCatching {
                        Api.call("GET", "/v2/auth/device?device_code=${device.getString("device_code")}", null)
                    }.getOrNull() ?: continue
                    // Approval needs both the approved status and a non-empty token; error values
                    // other than the three handled ones leave the loop polling.
                    when {
                        poll.optString("status") == "approved" && poll.optString("access_token").isNotEmpty() -> {
                            prefs.edit().putString("api_key", poll.getString("access_token")).apply()
                            _state.update { it.copy(signedIn = true, userCode = null, verificationUri = null) }
                            startLoop()
                            AskComputer.loadComputers()
                            return@launch
                        }
                        else -> when (poll.optString("error")) {
                            "expired_token" -> throw ApiError("The code expired. Try again.")
                            "access_denied" -> throw ApiError("Sign-in was declined in the browser.")
                            "invalid_device_code" -> throw ApiError("The code wasn't accepted. Try again.")
                        }
                    }
                }
                if (_state.value.userCode != null) throw ApiError("Timed out waiting for approval. Try again.")
            } catch (e: Exception) {
                // Every failure, including the ApiErrors thrown above, clears the code and URI and
                // shows the exception message.
                _state.update { it.copy(userCode = null, verificationUri = null, connecting = false, message = e.message) }
            }
        }
    }

    /**
     * Clearing userCode is what stops the polling loop in signIn.
     */
    fun cancelSignIn() = _state.update { it.copy(userCode = null, verificationUri = null) }

    internal fun api(method: String, path: String, key: String?, body: JSONObject? = null): JSONObject =
        Api.call(method, path, key, body)

    // ── The node registry ────────────────────────────────────────────────

    /** Fetch this device's pending asks and hand them to [Asks]; failures are ignored. */
    private fun pollAsks() {
        // Without a key or node id nothing is fetched; the node id only exists after a check-in.
        val key = prefs.getString("api_key", null) ?: return
        val nodeId = prefs.getString("node_id", null) ?: return
        runCatching { Asks.update(app, Api.call("GET", "/v2/net/asks?device=$nodeId", key)) }
    }

    /** Decline an incoming ask. */
    fun denyAsk(ask: Ask) {
        val key = prefs.getString("api_key", null) ?: return
        scope.launch { Asks.deny(key, ask) }
    }

    /** Accept an incoming send offer. */
    fun acceptSend(ask: Ask) {
        val key = prefs.getString("api_key", null) ?: return
        scope.launch {
            // pollAsks follows receive so the list reflects the accepted offer without waiting for
            // the next loop tick.
            Asks.receive(app, key, ask)
            // Refresh the asks right away.
            pollAsks()
        }
    }

    /** Send the picked files in answer to an ask. */
    fun sendAsk(ask: Ask, uris: List<Uri>) {
        val key = prefs.getString("api_key", null) ?: return
        scope.launch {
            Asks.send(app, key, ask, uris)
            // Refresh the asks right away.
            pollAsks()
        }
    }

    /** Register/refresh this device and learn the computers on the mesh. */
    private fun checkIn(): String {
        // Throws when no API key is stored, which connect and the loop surface as the message.
        val key = prefs.getString("api_key", null) ?: throw ApiError("Sign in first.")
        // The body carries the public key derived from the persistent private key (created on
        // first use), the device name, an empty endpoint list and the os.
        val body = JSONObject()
            .put("public_key", Cervernet.publicKey(privateKey()))
            .put("name", _state.value.name)
            .put("endpoints", JSONArray())
            .put("os", "android")
        val device = Api.call("POST", "/v2/net/nodes", key, body)
        // The node id is read later by pollAsks, the location tick and signOut's deregistration;
        // optString stores an empty string when it is absent.
        prefs.edit().putString("node_id", device.optString("node_id")).apply()
        val computers = buildList {
            val peers = device.optJSONArray("peers") ?: JSONArray()
            for (i in 0 until peers.length()) {
                val p = peers.getJSONObject(i)
                val os = p.optString("os")
                // Phones and peers with no os are skipped so only computers are listed, matching
                // the filter in readEngine.
                if (os == "phone" || os == "android" || os.isEmpty()) continue
                val label = p.optString("label").ifEmpty { p.optString("name") }
                // A check-in always marks computers as not connected with an empty via.
                add(Computer(label, hostName(label), p.getString("ip"), p.optBoolean("online"), false, ""))
            }
        }
        // getString throws when the response has no ip, failing the whole check-in.
        val ip = device.getString("ip")
        // Until the node is approved, the message names the approval email, or "you" when none is
        // given.
        val pending = if (device.optBoolean("pending"))
            "Waiting for approval: open the link we emailed to ${device.optString("approve_email").ifEmpty { "you" }}."
        else null
        // Setting message to pending or null also clears any earlier error message.
        _state.update { it.copy(ip = ip, computers = computers, message = pending) }
        return ip
    }

    /**
     * Apostrophes are dropped before collapsing, so "Ann's Mac" becomes "anns-mac" rather than
     * "ann-s-mac".
     */
    private fun hostName(label: String): String =
        label.lowercase().replace("'", "").replace(Regex("[^a-z0-9]+"), "-").trim('-')

    // ── On/off ───────────────────────────────────────────────────────────

    fun connect() {
        // connecting stays true until the service calls engineStarted or engineFailed; only a
        // failed check-in or start resets it here.
        scope.launch {
            _state.update { it.copy(connecting = true, message = null) }
            try {
                val ip = checkIn()
                // Start the tunnel service with this node's address, key and credentials.
                val intent = Intent(app, TelretixVpn::class.java)
                    .putExtra("ip", ip)
                    .putExtra("key", privateKey())
                    .putExtra("token", prefs.getString("api_key", null))
                    .putExtra("name", _state.value.name)
                app.startService(intent)
            } catch (e: Exception) {
                _state.update { it.copy(connecting = false, message = e.message ?: "Couldn't connect") }
            }
        }
    }

    fun disconnect() {
        // State changes only when the service later calls engineStopped.
        app.startService(Intent(app, TelretixVpn::class.java).setAction(TelretixVpn.STOP))
    }

    /**
     * The key is generated once and persisted; signOut removes it, so the next sign-in registers a
     * fresh key.
     */
    private fun privateKey(): String =
        prefs.getString("private_key", null) ?: Cervernet.newPrivateKey().also {
            prefs.edit().putString("private_key", it).apply()
        }

    /** Re-read the mesh now, then poll asks. */
    fun refresh() {
        scope.launch {
            // Uses the same branch as the loop: engine status when connected, registry check-in
            // otherwise.
            try { if (_state.value.connected) readEngine() else checkIn() }
            catch (e: Exception) { _state.update { it.copy(message = e.message) } }
            pollAsks()
        }
    }

    /** Sign out: disconnect, deregister this node and key, and clear local credentials. */
    fun signOut() {
        // The tunnel is stopped first, so the loop is cancelled before the key and node id are
        // removed below.
        disconnect()
        scope.launch {
            // Cancelling the loop first keeps it from checking in again with the key that is about
            // to be deleted.
            loop?.cancel()
            val key = prefs.getString("api_key", null)
            val nodeId = prefs.getString("node_id", null)
            // Deregister while the key still reaches the API.
            if (key != null) {
                // Node then key are deleted; failures are ignored so local sign-out always
                // completes.
                if (!nodeId.isNullOrEmpty()) runCatching { Api.call("DELETE", "/v2/net/nodes/$nodeId", key) }
                runCatching { Api.call("DELETE", "/v2/auth/keys/$key", key) }
            }
            prefs.edit().remove("api_key").remove("private_key").remove("node_id").apply()
            AskComputer.newChat()
            Connection.clear(app)
            // Resets every field to its default except the device name.
            _state.value = UiState(name = _state.value.name)
        }
    }

    // ── Service callbacks ────────────────────────────────────────────────

    internal fun engineStarted() {
        _state.update { it.copy(connected = true, connecting = false, message = null) }
        // Clears the connection notice once the tunnel is up.
        Connection.clear(app)
    }

    internal fun engineFailed(msg: String) {
        _state.update { it.copy(connected = false, connecting = false, message = msg) }
        offNotice()
    }

    internal fun engineStopped() {
        _state.update { it.copy(connected = false, connecting = false) }
        offNotice()
    }

    /** Show the "off" notice when signed in, disconnected and the app isn't visible. */
    internal fun offNotice() {
        val s = _state.value
        // All three conditions must hold, so a visible app or a signed-out user never gets the
        // notice.
        if (s.signedIn && !s.connected && !Connection.appVisible) Connection.showOff(app)
    }

    private fun startLoop() {
        loop?.cancel()
        // Ticks run until the job is cancelled; a failed check-in or engine read only sets the
        // message and the next tick still runs.
        loop = scope.launch {
            while (true) {
                try {
                    // While connected read what the engine sees; otherwise check in.
                    if (_state.value.connected) readEngine() else checkIn()
                } catch (e: Exception) {
                    _state.update { it.copy(message = e.message) }
                }
                pollAsks()
                // Location tick; any failure is ignored.
                prefs.getString("api_key", null)?.let { key ->
                    prefs.getString("node_id", null)?.let { nodeId ->
                        runCatching { Locator.tick(key, nodeId) }
                    }
                }
                // The next tick comes after 3 s while connected and after 15 s otherwise, judged
                // after this tick's work.
                delay(if (_state.value.connected) 3000L else 15000L)
            }
        }
    }

    private fun readEngine() {
        // The engine reports status as a JSON string.
        val s = JSONObject(Cervernet.status())
        // When the engine is not running, state is left unchanged.
        if (!s.optBoolean("running")) return // engine not running
        val computers = buildList {
            val peers = s.optJSONArray("peers") ?: JSONArray()
            for (i in 0 until peers.length()) {
                val p = peers.getJSONObject(i)
                val os = p.optString("os")
                if (os == "phone" || os == "android" || os.isEmpty()) continue
                add(
                    Computer(
                        p.optString("label").ifEmpty { p.optString("name") }, p.optString("host"), p.optString("ip"), p.optBoolean("online"),
                        p.optBoolean("connected"), p.optString("via"),
                    )
                )
            }
        }
        // ip becomes an empty string when the engine reports none.
        _state.update { it.copy(ip = s.optString("ip"), computers = computers) }
    }
}
