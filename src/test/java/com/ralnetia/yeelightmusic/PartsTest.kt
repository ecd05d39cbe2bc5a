/*
 * Runs the app's helper pieces under Robolectric and checks each one only through what it visibly
 * does: the beat detector's three band flags after chosen frames, the socket server delivering
 * lines to the one client it accepted, the coordinator behaviours that lift the start/stop buttons
 * above a snackbar, the listener that grows a view by the navigation bar height, the reveal card's
 * scrim, and the animator listener helpers. Each test builds its own objects. The beat test shares
 * state with the FftVisualizer shadow: it feeds audio by setting that shadow's static frame and
 * then triggering capture on its last instance.
 */
package com.ralnetia.yeelightmusic

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.design.circularreveal.CircularRevealWidget
import android.support.design.circularreveal.cardview.CircularRevealCardView
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.view.View
import android.view.ViewGroup
import androidx.core.animation.AnimatorKt
import com.ralnetia.yeelightmusic.Utils.BeatDetector
import com.ralnetia.yeelightmusic.Utils.FabAnimatorFallback
import com.ralnetia.yeelightmusic.Utils.SocketServer
import com.ralnetia.yeelightmusic.Utils.YeelightUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Socket

/**
 * Registering FftVisualizer as a shadow lets the beat test hand the detector fixed frames instead
 * of captured audio.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FftVisualizer::class])
class PartsTest {

    @Test
    fun beatDetectorReportsEachBandOnlyAfterItsFirstAverage() {
        val detector = BeatDetector()
        detector.start()
        // Every quiet byte is 10 and every loud byte 100, so a loud frame is ten times a quiet one
        // in every part.
        val quiet = ByteArray(1024) { 10 }
        val loud = ByteArray(1024) { 100 }
        fun feed(frame: ByteArray) {
            FftVisualizer.frame = frame
            FftVisualizer.last.triggerDataCapture()
        }
        fun beats() = listOf(detector.lowBeat, detector.midBeat, detector.highBeat)

        feed(quiet)
        feed(loud)
        // Within the first second no band reports, even on a loud frame right after a quiet one.
        assertEquals(listOf(false, false, false), beats())

        // Waiting 1100 ms is what lets each band form its first average before the next frames are
        // judged.
        Thread.sleep(1100)
        feed(quiet)
        // Loud below 300 Hz only: the DC byte and the first six bins
        feed(quiet.copyOf().also { it.fill(100, 2, 16); it[0] = 100 })
        // Only the low flag turns true, so the loud bytes must fall wholly inside the low band and
        // below the mid and high bands.
        assertEquals(listOf(true, false, false), beats())
        // The flag is cleared by hand so the next check sees a new low beat, not the one just
        // reported.
        detector.lowBeat = false
        feed(loud)
        assertEquals(listOf(true, true, true), beats())
        // A bin's size counts both its parts: real parts alone are loud too
        detector.lowBeat = false
        detector.midBeat = false
        detector.highBeat = false
        // Even bytes are 100 and odd bytes 0, so each bin's size is 100, against about 14 for a
        // quiet bin whose two parts are both 10.
        feed(ByteArray(1024) { if (it % 2 == 0) 100 else 0 })
        assertEquals(listOf(true, true, true), beats())
        detector.stop()
    }

    @Test
    fun socketServerSendsLinesToTheClientItAccepted() {
        // The port is fixed, so the client below must dial the same number and it must be free on
        // the machine running the test.
        val server = SocketServer(55460)
        // Nothing is sent, and nothing thrown, before a client is there
        server.send("lost\r\n")
        // acceptClient runs on its own thread because this thread has to dial in before it can
        // return.
        val accepting = Thread { server.acceptClient() }.apply { start() }
        var client: Socket? = null
        // A failed connect gives null instead of throwing, so the check reports false and waitFor
        // can try again while the server is not yet listening.
        waitFor { client = runCatching { Socket("127.0.0.1", 55460) }.getOrNull(); client != null }
        // Joining makes sure acceptClient has returned and holds this client before anything is
        // sent.
        accepting.join()
        val reader = BufferedReader(InputStreamReader(client!!.getInputStream()))
        server.send("{\"id\":1,\"method\":\"set_bright\",\"params\":[50,\"smooth\",150]}\r\n")
        // readLine drops the trailing CR LF, so the JSON comes back without it.
        assertEquals("{\"id\":1,\"method\":\"set_bright\",\"params\":[50,\"smooth\",150]}", reader.readLine())
        server.close()
        // readLine gives null only at end of stream, so this shows close also shut the client's
        // connection.
        assertNull(reader.readLine())
    }

    @Test
    fun startStopButtonsRiseOverASnackbarAndComeBack() {
        val intent = Intent().putExtra("ip", "127.0.0.1").putExtra("port", "1").putExtra("brightness", "50").putExtra("model", "color")
        val controller = Robolectric.buildActivity(MusicActivity::class.java, intent).setup()
        val activity = controller.get()
        val startStop = activity.findViewById<View>(R.id.startStop)
        val fallback = FloatingActionButton(activity)
        val snackbar = Snackbar.SnackbarLayout(activity)
        // The snackbar is 144 px tall; the behaviours weigh its translationY against this height.
        snackbar.layout(0, 0, 300, 144)
        val parent = activity.findViewById<CoordinatorLayout>(R.id.musicLayout)
        // The same checks run on the behaviour attached to startStop in the layout and on a
        // FabAnimatorFallback built with no attributes over a spare button; the unchecked casts
        // let one loop drive both.
        @Suppress("UNCHECKED_CAST")
        for ((behavior, button) in listOf(
            (startStop.layoutParams as CoordinatorLayout.LayoutParams).behavior as CoordinatorLayout.Behavior<View> to startStop,
            FabAnimatorFallback(activity, null) as CoordinatorLayout.Behavior<View> to fallback)) {
            assertTrue(behavior.layoutDependsOn(parent, button, snackbar))
            // Only a snackbar is a dependency; a plain View must be ignored.
            assertFalse(behavior.layoutDependsOn(parent, button, View(activity)))
            snackbar.translationY = 44f
            behavior.onDependentViewChanged(parent, button, snackbar)
            // With height 144 and translationY 44, 44 - 144 = -100, so the button rises by the 100
            // px of snackbar still showing.
            assertEquals(-100f, button.translationY)
            snackbar.translationY = 200f
            behavior.onDependentViewChanged(parent, button, snackbar)
            // At 200 the difference 200 - 144 is positive, and the button is held at 0 rather than
            // pushed down.
            assertEquals(0f, button.translationY)
            // The button is set to -144 first, so the reset to 0 on removal is visible.
            button.translationY = -144f
            behavior.onDependentViewRemoved(parent, button, snackbar)
            assertEquals(0f, button.translationY)
        }
        controller.destroy()
    }

    @Test
    fun layoutHeightListenerGrowsTheSnackbarOnce() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = View(activity)
        // The view starts 50 px tall in its layout params; this is the height the listener grows.
        activity.findViewById<ViewGroup>(R.id.coordinatorLayout).addView(view, CoordinatorLayout.LayoutParams(100, 50))
        view.layout(0, 0, 100, 50)
        view.viewTreeObserver.addOnGlobalLayoutListener(LayoutHeightListener(view, activity))
        view.viewTreeObserver.dispatchOnGlobalLayout()
        // A second dispatch checks the growth happens once: two growths would give 50 plus twice
        // the bar height.
        view.viewTreeObserver.dispatchOnGlobalLayout()
        // A positive bar height is needed, or the height check would pass with no growth at all.
        assertTrue(YeelightUtils.navigationBarHeight(activity) > 0)
        assertEquals(50 + YeelightUtils.navigationBarHeight(activity), view.layoutParams.height)
    }

    @Test
    fun circularRevealCardDrawsThroughItsHelper() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val card = CircularRevealCardView(activity)
        card.layout(0, 0, 100, 100)
        card.circularRevealScrimColor = Color.RED
        card.revealInfo = CircularRevealWidget.RevealInfo(50f, 50f, 20f)
        var scrim = 0
        // This Canvas records the paint colour of any drawRect, so the scrim drawn over the card
        // shows up as red.
        card.draw(object : Canvas() {
            override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
                scrim = paint.color
            }
        })
        assertEquals(Color.RED, scrim)
        assertEquals(20f, card.revealInfo!!.radius)
        assertFalse(card.isOpaque)
    }

    @Test
    fun animatorListenerCallsOnlyTheCallbacksGiven() {
        val animator = ValueAnimator()
        val calls = ArrayList<String>()
        // doOnEnd adds the listener to the animator and returns it, so the same object must be
        // among the animator's listeners.
        val listener = AnimatorKt.doOnEnd(animator) { calls.add("end") }
        assertTrue(animator.listeners.contains(listener))
        // All four callbacks are fired by hand; only the end action was given, so only "end" is
        // recorded.
        listener.onAnimationStart(animator)
        listener.onAnimationRepeat(animator)
        listener.onAnimationCancel(animator)
        listener.onAnimationEnd(animator)
        assertEquals(listOf("end"), calls)

        // record builds a callback that logs its name and returns Unit, as the listener function
        // types need.
        val record = { name: String -> { _: Animator -> calls.add(name); Unit } }
        // Arguments run end, start, cancel, repeat, then a mask marking which of them fall back to
        // their defaults: bit 1 for the first and bit 8 for the fourth. 1 or 8 is 9, so the end
        // and repeat actions given are replaced by no-op defaults and only start and cancel are
        // recorded.
        val masked = AnimatorKt.addListener(animator, record("end2"), record("start"), record("cancel"), record("repeat"), 1 or 8, null)
        calls.clear()
        masked.onAnimationStart(animator)
        masked.onAnimationRepeat(animator)
        masked.onAnimationCancel(animator)
        masked.onAnimationEnd(animator)
        assertEquals(listOf("start", "cancel"), calls)
    }
}
