/*
 * Runs the app as a one-off command under Robolectric, not as an assertion. It starts the stub
 * backend, builds a first intent from system properties, then for up to five screens starts the
 * activity the intent resolves to, waits until the text on screen stops changing, prints it and
 * saves a PNG. The next intent is whatever activity that screen started, so the chain ends when a
 * screen starts none.
 */
package com.welvedex.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import com.welvedex.ui.ui.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): starts the stub backend, then the app at MainActivity, or at the
 * screen that -Dstart.link (a VIEW link) or -Dstart.extras (k=v,...) opens; prints what each
 * screen shows and saves it as a PNG under target/start/. Not a test of the suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // Integer.getInteger gives 0 when stub.port is unset or not a number.
        val backend = Launch.backend(port = Integer.getInteger("stub.port", 0))
        val app = RuntimeEnvironment.getApplication()
        // A start.link property wins, and MainActivity with ACTION_MAIN is used only without one.
        var intent: Intent? = System.getProperty("start.link")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            ?: Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
        // Entries without '=' are dropped, and the split is at the first '=', so "id=a=b" puts the
        // string "a=b" under "id".
        System.getProperty("start.extras")?.split(',')?.filter { '=' in it }?.forEach {
            intent!!.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        var n = 0
        // The cap of five stops screens that keep starting one another.
        while (intent != null && n < 5) {
            val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo ?: error("No screen for $intent")
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup().get()
            var last = emptyList<String>()
            var stableSince = System.currentTimeMillis()
            // The screen counts as settled once its text has not changed for over 1.5 s; the
            // result is ignored, so after 15 s the last text seen is printed anyway.
            Launch.waitFor(15_000) {
                val now = Launch.screenText(screen)
                if (now != last) { last = now; stableSince = System.currentTimeMillis() }
                System.currentTimeMillis() - stableSince > 1500
            }
            println("=== ${info.name} ${intent.data ?: intent.extras?.keySet()?.toList() ?: ""}")
            last.forEach { println(it) }
            val png = File("target/start/screen-$n.png").apply { parentFile.mkdirs() }
            val root = screen.window.decorView
            // createBitmap rejects a zero width or height, hence the floor of 1 px.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("=== screenshot: ${png.absolutePath}")
            // nextStartedActivity is null when the screen started nothing, which ends the loop.
            intent = shadowOf(screen).nextStartedActivity
            n++
        }
        backend.stop()
    }
}
