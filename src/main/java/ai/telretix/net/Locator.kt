/*
 * Posts this node's newest known location to the gateway, but only when it differs from the last
 * one posted. init must run before tick, since app is lateinit. tick does nothing without fine or
 * coarse location permission, or when no enabled provider has a fix. sent holds the JSON text of
 * the last successful post, so an unchanged fix is skipped.
 */
package ai.telretix.net

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import org.json.JSONObject

/** Tells the gateway where this node is, when location is allowed and it moved. */
object Locator {
    private lateinit var app: Context
    private var sent: String? = null

    fun init(ctx: Context) { app = ctx.applicationContext }

    fun tick(key: String, nodeId: String) {
        val allowed = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { app.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!allowed) return
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Takes the newest fix across all enabled providers by timestamp; with none, tick returns.
        val loc = lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time } ?: return
        val body = JSONObject().put("latitude", loc.latitude).put("longitude", loc.longitude).put("accuracy", loc.accuracy.toDouble())
        val text = body.toString()
        // Compares the whole JSON text, so a change in accuracy alone also counts as a move.
        if (text == sent) return
        Api.call("POST", "/v2/net/nodes/$nodeId/location", key, body)
        // Set only after the POST returns; if Api.call throws, the exception goes to the caller
        // and the next tick tries again.
        sent = text
    }
}
