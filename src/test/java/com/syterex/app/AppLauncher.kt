/*
 * Launches the main activity under Robolectric with native graphics, replays the taps and typed
 * values given in a system property, prints the texts on screen and saves one PNG of every window.
 * The rule starts the activity before start() runs. Each step is followed by settle(), so network
 * replies and delayed work are applied before the next step. The screenshot is taken last, after a
 * final settle.
 */
package com.syterex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, its host here (not a test: surefire runs it only when named,
 * see README). Launches MainActivity against the replacement server, optionally taps the texts
 * given in -Dsyterex.taps (comma separated; "Label=value" types into a field), prints the texts on screen and saves a screenshot of
 * every window to target/screenshots/start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        // "Text" taps the first node showing that text; "Label=value" types value into that field.
        System.getProperty("syterex.taps").orEmpty().split(',').filter { it.isNotBlank() }.forEach { step ->
            val node = compose.onAllNodesWithText(step.substringBefore('=').trim(), substring = true)[0]
            // Steps are split on commas only, so a typed value can't contain one. The label is
            // trimmed, but everything after the first '=' is typed as it stands. Matching is by
            // substring and [0] takes the first hit, so a label with no match throws. Example:
            // "Trips,Name=Moab" taps the first node containing "Trips", then types "Moab" into the
            // first node containing "Name".
            if ('=' in step) node.performTextInput(step.substringAfter('=')) else node.performClick()
            settle()
        }
        settle()
        println("== On screen")
        println(compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE).lines()
            .filter { "Text = " in it }
            .joinToString("\n") { it.trim().replace("|-", "") })
        println("== Screenshot " + screenshot().absolutePath)
    }

    /**
     * Lets 1.5 s pass on the main thread too, so replies from the network and timed work land
     * (Robolectric's main looper only moves when told to).
     */
    private fun settle() {
        // Each round sleeps 50 ms of real time for the network threads, then moves the looper
        // clock by 50 ms, so 30 rounds give 1.5 s on both clocks.
        repeat(30) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        compose.waitForIdle()
    }

    /** Draws the activity window and any dialog window over it (centred), as the screen shows them. */
    private fun screenshot(): File {
        // Dialogs have windows of their own, so the global list of root views is read by
        // reflection to find every window.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        val main = compose.activity.window.decorView
        lateinit var bmp: Bitmap
        compose.runOnUiThread {
            bmp = Bitmap.createBitmap(main.width, main.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            main.draw(canvas)
            views.filter { it !== main && it.isShown }.forEach { v ->
                canvas.save()
                // Each extra window first gets a translucent dark wash, so the wash is laid once
                // per window. Example: a 1080×1920 activity with a 900×600 dialog translates the
                // canvas by (90, 660).
                canvas.drawColor(0x66000000)
                canvas.translate((main.width - v.width) / 2f, (main.height - v.height) / 2f)
                v.draw(canvas)
                canvas.restore()
            }
        }
        return File("target/screenshots/start.png").apply {
            parentFile!!.mkdirs()
            outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
