// Stand-in for the gateway (https://gateway.example) and the update server (https://updates.example),
// which can't be had here: one HTTPS server on 127.0.0.1:443 with only the endpoints the app and the
// engine's stand-in call, its state in memory. Its sign-in page (/device) and your computers' coding
// agents are plain stand-ins: visiting the page approves a code (or declines it, with decline=1), and an
// agent answers each input with one step, a reply made from the question, and session_completed.
// The names reach it through the JVM's hosts file and trust store (pom.xml's argLine).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object Gateway {
    const val URL = "https://gateway.example"

    class Node(val id: String, val account: String, val ip: String, var sent: JSONObject, var pending: Boolean) {
        var seen = System.currentTimeMillis()
        var location: JSONObject? = null
        val online get() = System.currentTimeMillis() - seen < 60_000
        fun json(): JSONObject = JSONObject().put("node_id", id).put("ip", ip).put("online", online).put("pending", pending)
            .put("public_key", sent.optString("public_key")).put("name", sent.optString("name"))
            .put("label", sent.optString("label")).put("os", sent.optString("os"))
    }

    class Code(val device: String, val user: String, val machine: String) {
        val made = System.currentTimeMillis()
        var answer: String? = null // the account that approved it, or "" once declined
    }

    class Ask(val id: String, val account: String, val sent: JSONObject) {
        var open = true
        val uploads = LinkedHashMap<String, ByteArray>()
    }

    class Session(val account: String, val computer: Node) {
        val transcript = JSONArray()
    }

    /** Who signs in on the sign-in page. */
    var person = "you@example.com"
    /** New nodes wait for approval. */
    var approvals = false
    /** The build the update server offers: version code, version and the file's bytes. */
    var build = Triple(17, "1.3.5", ByteArray(0))

    val keys = HashMap<String, String>()
    val codes = HashMap<String, Code>()
    val nodes = LinkedHashMap<String, Node>()
    val asks = LinkedHashMap<String, Ask>()
    val sessions = HashMap<String, Session>()
    private var server: HttpsServer? = null

    @Synchronized fun start() {
        if (server != null) return
        val store = KeyStore.getInstance("PKCS12")
        File(System.getProperty("stubs.keystore")).inputStream().use { store.load(it, "changeit".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, "changeit".toCharArray()) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { x -> synchronized(this@Gateway) { answer(x) } }
            start()
        }
    }

    @Synchronized fun reset() {
        listOf(keys, codes, nodes, asks, sessions).forEach { it.clear() }
        person = "you@example.com"; approvals = false; build = Triple(17, "1.3.5", ByteArray(0))
    }

    /** A key for the account, as signing in on another device would give. */
    @Synchronized fun newKey(account: String = person): String = UUID.randomUUID().toString().also { keys[it] = account }

    private fun answer(x: HttpExchange) {
        val (code, out) = try { route(x) } catch (e: Exception) { 500 to JSONObject().put("error", e.toString()) }
        val bytes = out as? ByteArray ?: out.toString().toByteArray()
        x.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun error(code: Int, text: String) = code to JSONObject().put("error", text)

    private fun route(x: HttpExchange): Pair<Int, Any> {
        val m = x.requestMethod
        val path = x.requestURI.path
        val s = path.trim('/').split('/')
        val q = (x.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val input = x.requestBody.readBytes()
        val body by lazy { JSONObject(String(input).ifEmpty { "{}" }) }
        val ok = 200 to JSONObject()

        // The update server.
        if (path == "/downloads/android.json") return 200 to JSONObject().put("version_code", build.first)
            .put("version", build.second).put("url", "/downloads/telretix-${build.second}.apk")
        if (path == "/downloads/telretix-${build.second}.apk") return 200 to build.third
        if (path.startsWith("/downloads/")) return 404 to ByteArray(0)

        // Sign-in by device flow, and the sign-in page.
        if (path == "/v2/auth/device" && m == "POST") {
            val c = Code(UUID.randomUUID().toString(), UUID.randomUUID().toString().take(8).uppercase(), body.optString("machine_name"))
            codes[c.device] = c
            return 200 to JSONObject().put("device_code", c.device).put("user_code", c.user).put("interval", 3)
                .put("expires_in", 600).put("verification_uri", "$URL/device?user_code=${c.user}")
        }
        if (path == "/v2/auth/device") {
            val c = codes[q["device_code"]] ?: return 200 to JSONObject().put("error", "invalid_device_code")
            return 200 to when {
                System.currentTimeMillis() - c.made > 600_000 -> JSONObject().put("error", "expired_token")
                c.answer == "" -> JSONObject().put("error", "access_denied")
                c.answer != null -> { codes.remove(c.device); JSONObject().put("status", "approved").put("access_token", newKey(c.answer!!)) }
                else -> JSONObject().put("status", "pending")
            }
        }
        if (path == "/device") {
            val c = codes.values.firstOrNull { it.user == q["user_code"] } ?: return error(404, "No such code.")
            c.answer = if (q["decline"] == "1") "" else person
            return 200 to "${c.machine} is ${if (c.answer == "") "declined" else "signed in"}.".toByteArray()
        }

        val account = keys[x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] ?: return error(401, "unauthorized")
        val mine = nodes.values.filter { it.account == account }
        val node = if (s.getOrNull(2) == "nodes" && s.size > 3) mine.firstOrNull { it.id == s[3] } ?: return error(404, "No such node.") else null
        val ask = if (s.getOrNull(2) == "asks" && s.size > 3) asks[s[3]]?.takeIf { it.account == account } ?: return error(404, "No such ask.") else null
        return when {
            // Nodes.
            path == "/v2/net/nodes" && m == "POST" -> {
                val n = mine.firstOrNull { it.sent.optString("public_key") == body.getString("public_key") }
                    ?: Node(UUID.randomUUID().toString(), account, "100.96.${nodes.size / 250}.${nodes.size % 250 + 2}", body, approvals)
                        .also { nodes[it.id] = it }
                val peers = JSONArray(mine.filter { it !== n }.map { it.json() })
                200 to n.json().put("peers", peers).put("approve_email", if (n.pending) account else "")
            }
            path == "/v2/net/nodes" -> 200 to JSONObject().put("nodes", JSONArray(mine.map { it.json() }))
            node != null && m == "DELETE" -> ok.also { nodes.remove(node.id) }
            node != null && s.getOrNull(4) == "location" -> ok.also { node.location = body }
            s.getOrNull(2) == "keys" && m == "DELETE" -> ok.also { keys.remove(s[3]) }
            // Asks: a computer makes one (as another node would); the phone lists, denies, takes and answers them.
            path == "/v2/net/asks" && m == "POST" -> {
                val a = Ask(UUID.randomUUID().toString(), account, body).also { asks[it.id] = it }
                200 to JSONObject().put("id", a.id)
            }
            path == "/v2/net/asks" -> 200 to JSONObject().put("asks", JSONArray(asks.values
                .filter { it.account == account && it.open && it.sent.optString("device") == q["device"] }
                .map { a ->
                    val files = a.sent.optJSONArray("files") ?: JSONArray()
                    JSONObject().put("id", a.id).put("kind", a.sent.optString("kind")).put("reason", a.sent.optString("reason"))
                        .put("max", a.sent.optInt("max", 1)).put("from", a.sent.optString("from"))
                        .put("upload_url", "$URL/v2/net/asks/${a.id}/files")
                        .put("files", JSONArray((0 until files.length()).map {
                            val name = files.getJSONObject(it).getString("name")
                            JSONObject().put("name", name).put("url", "$URL/v2/net/asks/${a.id}/files/$name")
                        }))
                }))
            ask != null && s.getOrNull(4) in listOf("deny", "taken") -> ok.also { ask.open = false }
            ask != null && s.getOrNull(4) == "files" && m == "POST" -> ok.also { ask.uploads[q["name"] ?: "file"] = input; ask.open = false }
            ask != null && s.getOrNull(4) == "files" -> {
                val files = ask.sent.optJSONArray("files") ?: JSONArray()
                val f = (0 until files.length()).map { files.getJSONObject(it) }.firstOrNull { it.getString("name") == s.getOrNull(5) }
                    ?: return error(404, "No such file.")
                200 to f.getString("content").toByteArray()
            }
            // Your computers and their coding agents.
            path == "/v2/pool" -> 200 to JSONObject().put("computers", JSONArray(nodes.values
                .filter { it.sent.optString("os") !in listOf("", "android", "phone") }
                .map {
                    JSONObject().put("ref", it.id).put("name", it.sent.optString("label")).put("online", it.online)
                        .put("kind", if (it.account == account) "your machine" else "shared")
                        .put("coding_agents", it.sent.optJSONArray("coding_agents") ?: JSONArray())
                }))
            path == "/v2/sessions" && m == "POST" -> {
                val pc = mine.firstOrNull { it.id == body.getJSONObject("compute").getString("compute_id") } ?: return error(404, "No such computer.")
                if (!pc.online) return error(409, "${pc.sent.optString("label")} is offline.")
                val id = UUID.randomUUID().toString()
                sessions[id] = Session(account, pc)
                200 to JSONObject().put("session_id", id)
            }
            s.getOrNull(1) == "sessions" && s.size > 2 -> {
                val session = sessions[s[2]]?.takeIf { it.account == account } ?: return error(404, "No such session.")
                val t = session.transcript
                if (s.getOrNull(3) == "input") {
                    val text = body.getString("content")
                    t.put(JSONObject().put("role", "user").put("content", text))
                    t.put(JSONObject().put("role", "assistant").put("kind", "tool_use").put("content", "read"))
                    t.put(JSONObject().put("role", "assistant").put("kind", "text")
                        .put("content", "${session.computer.sent.optString("label")} read: $text"))
                    t.put(JSONObject().put("kind", "session_completed"))
                    ok
                } else {
                    val since = q["since"]?.toIntOrNull() ?: 0
                    200 to JSONObject().put("transcript", JSONArray((since until t.length()).map { t.get(it) }))
                }
            }
            else -> error(404, "No such endpoint.")
        }
    }
}
