package ai.telretix.net

import android.content.Context
import android.content.SharedPreferences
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

/**
 * Ask a computer: pick one of your machines, send a question, then follow the session's
 * transcript. One session continues per computer; a new chat forgets it.
 */
object AskComputer {
    private lateinit var prefs: SharedPreferences
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later loads, sends and
     * polls still run; Dispatchers.IO moves the blocking network calls off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(AgentState())
    val state: StateFlow<AgentState> = _state
    /**
     * Holds the one running transcript poller; follow() and newChat() cancel it first, so two
     * loops never write turns at the same time.
     */
    private var watch: Job? = null

    /**
     * Must run before any other call, because prefs is lateinit and reading it earlier throws; a
     * saved session id restarts polling right away.
     */
    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("telretix", Context.MODE_PRIVATE)
        val sid = prefs.getString("ask_session", null)
        _state.value = AgentState(pick = prefs.getString("ask_pick", null), sessionId = sid, sessionOn = prefs.getString("ask_session_on", null))
        if (sid != null) follow()
    }

    /**
     * Read fresh on each call: with no key saved, loading and sending return silently and the poll
     * loop stops.
     */
    private fun key() = prefs.getString("api_key", null)

    fun loadComputers() {
        val key = key() ?: return
        scope.launch {
            try {
                // Only the user's own machines are offered.
                val pool = Api.call("GET", "/v2/pool", key)
                val list = ArrayList<PoolComputer>()
                // A missing computers array counts as an empty pool, so the list is cleared rather
                // than failing.
                val arr = pool.optJSONArray("computers") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    if (o.optString("kind") != "your machine") continue
                    val caps = o.optJSONArray("coding_agents") ?: JSONArray()
                    val names = (0 until caps.length()).map { caps.optString(it) }
                    // Claude wins when a machine lists both agents; a null agent means no known
                    // agent, and such a machine is never auto-picked.
                    val agent = when { "claude" in names -> "claude"; "codex" in names -> "codex"; else -> null }
                    list.add(PoolComputer(o.optString("ref"), o.optString("name"), o.optBoolean("online"), agent))
                }
                // Online machines first; keep the saved pick if it's still listed, else the first online one with an agent.
                list.sortByDescending { it.online }
                _state.update { s ->
                    val pick = if (s.pick != null && list.any { it.id == s.pick }) s.pick else list.firstOrNull { it.online && it.agent != null }?.id
                    s.copy(computers = list, pick = pick)
                }
            } catch (t: Throwable) { _state.update { it.copy(error = t.message) } }
        }
    }

    /**
     * The session is left alone here; send() starts a new one if its session belongs to another
     * computer.
     */
    fun choose(id: String) { prefs.edit().putString("ask_pick", id).apply(); _state.update { it.copy(pick = id, error = null) } }

    fun newChat() {
        watch?.cancel()
        prefs.edit().remove("ask_session").remove("ask_session_on").apply()
        _state.update { it.copy(sessionId = null, sessionOn = null, turns = emptyList(), sending = false, error = null) }
    }

    fun send(text: String) {
        val key = key() ?: return
        // Returns quietly when no computer is picked.
        val task = text.trim(); val s = _state.value; val pc = s.picked ?: return
        // The sending flag blocks a second send until the first call has finished or failed.
        if (task.isEmpty() || s.sending) return
        // The question shows at once; the catch below removes it with dropLast(1) if sending
        // fails.
        _state.update { it.copy(turns = it.turns + Turn(task), sending = true, error = null) }
        scope.launch {
            try {
                // A saved session is reused only if it was opened on the picked computer, so
                // switching machines starts a new session.
                var sid = s.sessionId?.takeIf { s.sessionOn == pc.id }
                if (sid == null) {
                    val body = JSONObject().put("session_type", "coding").put("workload", "coding")
                        .put("compute", JSONObject().put("compute_id", pc.id)).put("task", task)
                        .put("session_name", task.lineSequence().first().take(48))
                        .put("metadata", JSONObject().put("cli_tool", pc.agent ?: "claude").put("source", "telretix-android"))
                    val created = Api.call("POST", "/v2/sessions", key, body)
                    sid = created.getString("session_id")
                    prefs.edit().putString("ask_session", sid).putString("ask_session_on", pc.id).apply()
                    // Turns reset to just this question, dropping turns from the previous session.
                    _state.update { it.copy(sessionId = sid, sessionOn = pc.id, turns = listOf(Turn(task))) }
                }
                // The question is posted as user input on every send, including right after the
                // session is created.
                Api.call("POST", "/v2/sessions/$sid/input", key, JSONObject().put("content", task).put("role", "user"))
                _state.update { it.copy(sending = false) }
                follow()
            } catch (t: Exception) {
                _state.update { it.copy(turns = it.turns.dropLast(1), sending = false, error = t.message ?: "Couldn't reach the computer") }
            }
        }
    }

    /** Polls the transcript until every turn is done, the thread has settled for 20 seconds,
     *  or 30 minutes pass. Polls every 3 seconds for the first 3 minutes, then every 10. */
    private fun follow() {
        watch?.cancel()
        watch = scope.launch {
            val started = System.currentTimeMillis()
            val giveUp = 30 * 60_000L
            var grew = System.currentTimeMillis()
            var lastShape = ""
            // Zero means not every turn has been seen ended yet.
            var endedSince = 0L
            while (System.currentTimeMillis() - started < giveUp) {
                val key = key() ?: return@launch
                // newChat() clears the session id, which ends this loop on its next pass.
                val sid = _state.value.sessionId ?: return@launch
                // A failed read and an empty transcript both give an empty list, so that pass only
                // waits.
                val parsed = runCatching { read(key, sid) }.getOrNull() ?: emptyList()
                if (parsed.isNotEmpty()) {
                    val old = _state.value.turns
                    // Local turns beyond the transcript are kept: with 3 local turns and 2 parsed,
                    // the result is parsed[0], parsed[1], old[2], which keeps a question not yet
                    // shown by the server.
                    val turns = if (old.size > parsed.size) parsed + old.drop(parsed.size) else parsed
                    _state.update { it.copy(turns = turns) }
                    // Example shape for two turns: "12:3:false|0:0:false"; any change in reply
                    // length, step count or done resets the quiet timer.
                    val shape = turns.joinToString("|") { "${it.reply.length}:${it.steps}:${it.done}" }
                    if (shape != lastShape) { lastShape = shape; grew = System.currentTimeMillis() }
                    if (turns.all { it.done }) return@launch
                    val last = turns.last(); val now = System.currentTimeMillis()
                    // Every turn has ended: after 20 seconds, finish them, filling in empty replies.
                    if (turns.size == parsed.size && turns.all { it.ended }) {
                        if (endedSince == 0L) endedSince = now
                        if (now - endedSince > 20_000) {
                            _state.update { s -> s.copy(turns = turns.map {
                                it.copy(reply = it.reply.ifEmpty { "(No answer text came back. The computer finished; ask again or check it.)" }, ended = true)
                            }) }
                            return@launch
                        }
                    }
                    // The last reply stopped changing for 20 seconds: treat it as the answer.
                    if (turns.size == parsed.size && last.reply.isNotEmpty() && now - grew > 20_000) {
                        _state.update { s -> s.copy(turns = turns.map { it.copy(ended = true) }) }
                        return@launch
                    }
                }
                // Example: 2 minutes in, the next poll comes after 3 seconds; 5 minutes in, after
                // 10 seconds.
                delay(if (System.currentTimeMillis() - started < 3 * 60_000L) 3000L else 10_000L)
            }
            // Gave up (long task): mark every turn ended, keep what we have.
            _state.update { s -> s.copy(turns = s.turns.map { it.copy(ended = true) }) }
        }
    }

    /** Turns the transcript into turns: a user text opens one, assistant text becomes its reply,
     *  each tool_use counts a step, and session_completed marks it done. */
    private fun read(key: String, sid: String): List<Turn> {
        // since=0 fetches the whole transcript, so turns are rebuilt from scratch on each poll.
        val arr = Api.call("GET", "/v2/sessions/$sid?since=0", key).optJSONArray("transcript") ?: JSONArray()
        val res = ArrayList<Turn>()
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            val role = m.optString("role"); val kind = m.optString("kind")
            // Content that is not a string is kept as its JSON text.
            val text = m.opt("content")?.toString() ?: ""
            if (role == "user" && text.isNotBlank()) { res.add(Turn(question = text)); continue }
            // Entries before the first user message are skipped, since they have no turn to attach
            // to.
            if (res.isEmpty()) continue
            when {
                role == "assistant" && (kind == "text" || kind.isEmpty()) && text.isNotBlank() ->
                    res[res.lastIndex] = res.last().copy(reply = text)
                role == "assistant" && kind == "tool_use" -> res[res.lastIndex] = res.last().copy(steps = res.last().steps + 1)
                // A completion entry counts whatever its role and marks the current turn done.
                kind == "session_completed" -> res[res.lastIndex] = res.last().copy(done = true)
            }
        }
        // A turn keeps ended only when it also has reply text.
        return res.map { it.copy(ended = it.ended && it.reply.isNotEmpty()) }
    }
}
