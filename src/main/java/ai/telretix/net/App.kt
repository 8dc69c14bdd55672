package ai.telretix.net

import android.app.Application

/** Brings the singletons up at start. */
class App : Application() {
    /**
     * Runs once per process, before any activity or service starts.
     */
    override fun onCreate() {
        super.onCreate()
        Net.init(this)
        AskComputer.init(this)
        Locator.init(this)
        Feedback.init(this)
    }
}
