package ai.telretix.net

import android.app.Application
import android.content.Context
import android.os.Looper
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Gateway
import stubs.ShadowCervernet

/** The tests' base: the stand-ins up and empty, and each test a new start of App. */
@RunWith(RobolectricTestRunner::class)
abstract class AppCase {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("telretix", Context.MODE_PRIVATE)

    /** Robolectric makes a new App for each test in the same process, where Android starts a new process:
     *  stop the loop that it started with the last test's preferences, and start again with this App's. */
    @Before fun newStart() {
        stopLoop()
        Gateway.start()
        Gateway.reset()
        ShadowCervernet.started = null
        val saved = Net::class.java.getDeclaredField("prefs\$delegate").apply { isAccessible = true }.get(null)
        saved.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(saved, prefs)
        app.onCreate()
    }

    fun stopLoop() = runBlocking { (Net::class.java.getDeclaredField("loop").apply { isAccessible = true }.get(null) as Job?)?.cancelAndJoin() }

    fun until(seconds: Int = 10, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The app restarted after a sign-in: its loop has checked in. Gives the key. */
    fun signedIn(): String {
        val key = Gateway.newKey()
        prefs.edit().putString("api_key", key).commit()
        app.onCreate()
        until { Net.state.value.ip != null }
        return key
    }

    val nodeId get() = prefs.getString("node_id", null)!!

    /** Another computer of the account checks in, as its engine would. Gives its node id. */
    fun computer(label: String, os: String = "linux", vararg agents: String): String =
        Api.call("POST", "/v2/net/nodes", Gateway.newKey(), JSONObject().put("public_key", label).put("label", label)
            .put("name", label.lowercase().replace(' ', '-')).put("os", os).put("coding_agents", JSONArray(agents))).getString("node_id")
}
