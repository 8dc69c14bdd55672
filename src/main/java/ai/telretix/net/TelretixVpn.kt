/*
 * Runs the VPN tunnel as an Android service. A start intent carrying ip, key and token builds a
 * tun interface on a background thread and hands its descriptor to the Cervernet engine, reporting
 * success or failure to Net. A STOP action or revoked permission stops the engine, tells Net and
 * ends the service.
 */
package ai.telretix.net

import ai.telretix.cervernet.Cervernet
import android.content.Intent
import android.net.VpnService
import kotlin.concurrent.thread

class TelretixVpn : VpnService() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == STOP) {
            stopEngine()
            return START_NOT_STICKY
        }
        // Missing ip, key or token ends the call quietly without telling Net.
        val ip = intent?.getStringExtra("ip") ?: return START_NOT_STICKY
        val key = intent.getStringExtra("key") ?: return START_NOT_STICKY
        val token = intent.getStringExtra("token") ?: return START_NOT_STICKY
        val name = intent.getStringExtra("name") ?: "android"

        thread {
            try {
                val tun = Builder()
                    .setSession("Telretix")
                    .setMtu(1280)
                    .addAddress(ip, 32)
                    .addRoute("100.96.0.0", 16)
                    // the DNS server inside the network
                    .addRoute("100.100.100.100", 32)
                    .addDnsServer("100.100.100.100")
                    .addSearchDomain("telretix")
                    .establish() ?: throw IllegalStateException("Android didn't allow the connection")

                // detachFd hands ownership of the descriptor to the engine, so the builder's
                // object will not close it.
                Cervernet.start(tun.detachFd(), key, Net.GATEWAY, token, name)
                Net.engineStarted()
            } catch (e: Exception) {
                Net.engineFailed(e.message ?: "Couldn't connect")
                stopSelf()
            }
        }
        // Returned at once, before the thread finishes; a later failure ends the service through
        // stopSelf.
        return START_STICKY
    }

    private fun stopEngine() {
        Cervernet.stop()
        Net.engineStopped()
        stopSelf()
    }

    /** The VPN permission was taken away; stop the engine. */
    override fun onRevoke() {
        stopEngine()
        super.onRevoke()
    }

    override fun onDestroy() {
        Cervernet.stop()
        super.onDestroy()
    }

    companion object {
        const val STOP = "ai.telretix.net.STOP"
    }
}
