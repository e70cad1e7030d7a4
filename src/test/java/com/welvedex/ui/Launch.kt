package com.welvedex.ui

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StubBackend
import java.io.File
import java.time.Duration

/** Starts the app against the stub backend, as the start command and the start test do. */
object Launch {

    /** Starts the stub backend on a free port and points the app's base URL setting at it. */
    fun backend(data: File = File(StubBackend.DEFAULT_DATA), port: Int = 0): StubBackend {
        val backend = StubBackend(port, data).start()
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
            .putString(app.getString(R.string.base_url_key), backend.baseUrl).commit()
        // The graph is built again (as after a font change) so that Cosmos reads the setting.
        App.kodein = depInject(app)
        return backend
    }

    /** Runs the main looper (its clock too) until [done] holds or [timeoutMs] passes. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** The texts of the views on screen, in drawing order. */
    fun screenText(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank() && v.getGlobalVisibleRect(Rect())) out.add(v.text.toString())
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        return out
    }
}
