/*
 * Shows or removes the single "Telretix is off" notification. showOff and clear share one
 * notification id, so a second showOff replaces the notice instead of adding one, and clear
 * removes it. Nothing in this object reads appVisible.
 */
package ai.telretix.net

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** The "network is off" notice. */
object Connection {
    private const val CHANNEL = "connection"
    private const val OFF = 1

    /** True while a screen of the app is shown. */
    @Volatile var appVisible = false

    fun showOff(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not add a second channel, so this can
        // run on every showOff.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Connection", NotificationManager.IMPORTANCE_LOW))
        nm.notify(OFF, Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_telretix_grid)
            .setContentTitle("Telretix is off")
            .setContentText("Your computers can't be reached. Open Telretix to connect.")
            .build())
    }

    fun clear(ctx: Context) = (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(OFF)
}
