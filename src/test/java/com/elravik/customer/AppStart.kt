/*
 * A hand-run launcher for the app. The loop in start builds each screen from the intent that the
 * previous screen started, idling the main looper so that its starts are queued, and it stops when
 * a screen starts nothing. That last screen is printed through printTexts and then drawn. The
 * backend stops only after the screenshot is written.
 */
package com.elravik.customer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elravik.backend.Backend
import com.elravik.utilities.constants.SERVER_URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start command (README): starts the backend stand-in on 127.0.0.1, launches the manifest's
 * launcher activity under Robolectric pointed at it, follows the screens it opens, prints what the
 * first screen shows and saves it as target/first-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val backend = Backend.start(0)
        SERVER_URL = backend.url
        println("backend stand-in: ${backend.url}")
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen: Activity? = null
        while (intent != null) {
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            screen = Robolectric.buildActivity(cls, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            // the screen started last is the one on top
            intent = shadowOf(app).nextStartedActivity
            // Dropping the other queued starts leaves the next round with only what the newly
            // built screen starts.
            shadowOf(app).clearNextStartedActivities()
        }
        // A second of real time lets work done off the main thread finish before idling runs its
        // callbacks.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        val root: View = screen!!.window.decorView
        println("first screen: ${screen.javaClass.simpleName}")
        printTexts(root)
        // Measuring and laying out at exactly 1080×1920 gives the view tree the same size as the
        // bitmap it is drawn into; NATIVE graphics mode makes the drawing produce real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // The start.screenshot system property overrides the output path, and missing parent
        // folders are created first.
        val out = File(System.getProperty("start.screenshot", "target/first-screen.png"))
        out.parentFile?.mkdirs()
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
        backend.stop()
    }

    /**
     * Stops at any view that is not VISIBLE, which skips its whole subtree; TextView subclasses
     * such as buttons and fields print too.
     */
    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
