package ai.telretix.net

import android.content.Context
import java.io.File

/** Keeps the report of an uncaught crash in files/crash.txt, then hands the crash on. */
object Feedback {
    fun init(ctx: Context) {
        val report = File(ctx.filesDir, "crash.txt")
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching { report.writeText(e.stackTraceToString()) }
            before?.uncaughtException(t, e)
        }
    }
}
