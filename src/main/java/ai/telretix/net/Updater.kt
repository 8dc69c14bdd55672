/*
 * Checks a remote JSON manifest for a build newer than the running one, then downloads that build
 * into the app cache and opens it with the system package installer. Both steps run on one shared
 * IO scope and report through a single state flow that callers observe. check must find an update
 * first, because it stores the link that update reads; until then update returns without doing
 * anything.
 */
package ai.telretix.net

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/* In-app updater. */
object Updater {
    private const val INFO = "https://updates.example/downloads/android.json"
    val current get() = BuildConfig.VERSION_NAME

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later checks and
     * downloads can still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = _state
    /**
     * Set only by check when a newer build is found, and never cleared here.
     */
    private var url: String? = null

    /** Check for a newer build. Quiet mode stays silent when up to date. */
    fun check(quiet: Boolean = true) {
        scope.launch {
            _state.value = _state.value.copy(loading = true, message = null)
            try {
                // The timestamp query makes every request a distinct URL, so a cached manifest is
                // not reused.
                val info = JSONObject((URL("$INFO?v=${System.currentTimeMillis()}")
                    .openConnection() as HttpURLConnection).apply { connectTimeout = 10_000; readTimeout = 10_000 }
                    .getInputStream().bufferedReader().use { it.readText() })
                // A missing version_code reads as 0 and so never counts as newer.
                if (info.optInt("version_code") > BuildConfig.VERSION_CODE) {
                    var link = info.optString("url")
                    // Relative paths are joined to the update host; require throws for any
                    // non-https link, which lands in the catch below.
                    if (!link.startsWith("http")) link = "https://updates.example$link"
                    require(URL(link).protocol.equals("https", ignoreCase = true))
                    url = link
                    _state.value = UpdateState(version = info.optString("version"))
                } else {
                    // Replacing the whole state also drops any version left from an earlier check.
                    _state.value = UpdateState(message = if (quiet) null else "You have the latest version ($current).")
                }
            } catch (_: Exception) {
                _state.value = UpdateState(message = if (quiet) null else "Couldn't check for updates. Try again.")
            }
        }
    }

    /** Download the build and hand it to the system installer. */
    fun update(ctx: Context) {
        val link = url ?: return
        scope.launch {
            try {
                val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
                val file = File(dir, "telretix.apk")
                val conn = (URL(link).openConnection() as HttpURLConnection).apply { connectTimeout = 15_000; readTimeout = 30_000 }
                // This is -1 when the server sends no length; then progress is never updated.
                val total = conn.contentLengthLong
                conn.getInputStream().use { input ->
                    file.outputStream().use { out ->
                        val buf = ByteArray(65536)
                        var done = 0L
                        var n: Int
                        // read returns -1 at end of stream; also captures the count for the write.
                        while (input.read(buf).also { n = it } >= 0) {
                            out.write(buf, 0, n)
                            done += n
                            // Multiplying before dividing keeps whole-number precision, e.g. 5 MB
                            // of 20 MB gives 25.
                            if (total > 0) _state.value = _state.value.copy(progress = (done * 100 / total).toInt())
                        }
                    }
                }
                // The authority must match a FileProvider the app registers, or this throws.
                val uri = FileProvider.getUriForFile(ctx, "ai.telretix.net.files", file)
                withContext(Dispatchers.Main) {
                    // NEW_TASK is needed when ctx is not an activity, and the read grant lets the
                    // installer open the cached file.
                    ctx.startActivity(Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }
                _state.value = _state.value.copy(progress = null)
            } catch (_: Exception) {
                _state.value = _state.value.copy(progress = null, message = "The download failed. Try again.")
            }
        }
    }
}
