package com.ralnetia.yeelightmusic

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatCheckBox
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.wnafee.vector.MorphButton
import de.hdodenhof.circleimageview.CircleImageView
import lamp.Lamp
import lamp.LampStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FftVisualizer::class])
class MusicActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controllers = ArrayList<ActivityController<MusicActivity>>()
    private var lamps: LampStandIn? = null
    /**
     * The preferences file the tests read keys from, such as color_low and toggle_state, and can
     * seed before open.
     */
    private val prefs = app.getSharedPreferences("com.example.yeelightmusic.prefs", 0)

    /**
     * One lamp on the port that open passes; lamps keeps it so close can stop it.
     */
    private fun startLamp(): Lamp = LampStandIn("127.0.0.1", listOf(Lamp("Desk", "color", 80, 55443))).also { lamps = it }.lamps[0]

    @After
    fun close() {
        // isDestroyed skips activities a test has already destroyed, so none is destroyed twice.
        controllers.forEach { if (!it.get().isDestroyed) it.destroy() }
        // Music mode's fade-out ends before its server closes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        lamps?.close()
    }

    private fun open(model: String = "color"): MusicActivity {
        val intent = Intent(app, MusicActivity::class.java)
            .putExtra("ip", "127.0.0.1").putExtra("port", "55443").putExtra("brightness", " 80").putExtra("model", model)
        return Robolectric.buildActivity(MusicActivity::class.java, intent).setup().also { controllers.add(it) }.get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun MusicActivity.view(id: Int): View = findViewById(id)

    private fun snackbarText(activity: MusicActivity): String {
        // Runs posted main-looper work first, so a snackbar shown through a post is in place
        // before its text is read.
        idle()
        return activity.findViewById<TextView>(R.id.snackbar_text).text.toString()
    }

    @Test
    fun monoLampHasBrightnessOnlyLocked() {
        val activity = open("mono")
        val brightness = activity.findViewById<AppCompatCheckBox>(R.id.brightnessControl)
        // For a mono lamp, brightness is checked and locked, and the colour option and its label
        // are hidden.
        assertTrue(brightness.isChecked)
        assertFalse(brightness.isEnabled)
        assertEquals(View.GONE, activity.view(R.id.colorControl).visibility)
        assertEquals(View.GONE, activity.view(R.id.colorControlText).visibility)
    }

    @Test
    fun optionsShowTheirControlsAndAreRestored() {
        var activity = open()
        assertEquals(View.GONE, activity.view(R.id.brightnessValue).visibility)
        // Clicking the label toggles its option just as the box would.
        activity.view(R.id.brightnessControlText).performClick()
        assertEquals(View.VISIBLE, activity.view(R.id.brightnessValue).visibility)
        // Turning random colour on hides the pickers; turning it off shows them again.
        activity.view(R.id.randomColorText).performClick()
        assertEquals(View.GONE, activity.view(R.id.colorPicker).visibility)
        activity.view(R.id.randomColor).performClick()
        assertEquals(View.VISIBLE, activity.view(R.id.colorPicker).visibility)
        // Unchecking colour hides the random switch and the pickers. Brightness is still checked,
        // so this state is saved.
        activity.view(R.id.colorControlText).performClick()
        assertEquals(View.GONE, activity.view(R.id.randomColorLayout).visibility)
        assertEquals(View.GONE, activity.view(R.id.colorPicker).visibility)

        // Both unchecked is never saved: the colour option comes back checked
        activity = open()
        assertFalse(activity.findViewById<AppCompatCheckBox>(R.id.brightnessControl).isChecked)
        assertTrue(activity.findViewById<AppCompatCheckBox>(R.id.colorControl).isChecked)
        assertEquals(View.VISIBLE, activity.view(R.id.brightnessValue).visibility)
        // Turning random colour on is saved too and comes back on the next open.
        activity.view(R.id.randomColorText).performClick()
        activity = open()
        assertTrue(activity.findViewById<Switch>(R.id.randomColor).isChecked)
        assertEquals(View.GONE, activity.view(R.id.colorPicker).visibility)
    }

    @Test
    fun pickedColoursAreSavedAndShown() {
        val activity = open()
        for ((id, key) in listOf(R.id.colorLow to "color_low", R.id.colorMid to "color_mid", R.id.colorHigh to "color_high")) {
            // Cancel picks nothing
            activity.view(id).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            // Cancel leaves the key absent, not set to 0.
            idle()
            assertFalse(prefs.contains(key))

            // A drag to the bottom edge of the wheel: hue 90, full saturation, opaque
            activity.view(id).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            idle()
            // The dialog's custom panel holds the picker's LinearLayout, whose first child is the
            // wheel.
            val wheel = (dialog.findViewById<ViewGroup>(R.id.custom)!!.getChildAt(0) as ViewGroup).getChildAt(0)
            val now = SystemClock.uptimeMillis()
            // At (width/2, height), dx is 0 and dy is height/2, so atan2 gives 90 degrees.
            // height/2 over the radius is at least 1, so saturation is 1 after the cap. A move
            // alone is enough, because the wheel acts on every action.
            wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, wheel.width / 2f, wheel.height.toFloat(), 0))
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            // HSVToColor without an alpha argument gives an opaque colour.
            val expected = Color.HSVToColor(floatArrayOf(90f, 1f, 1f))
            assertEquals(expected, prefs.getInt(key, 0))
            // The chosen colour is shown on the circle image as an SRC_ATOP colour filter.
            assertEquals(PorterDuffColorFilter(expected, PorterDuff.Mode.SRC_ATOP), activity.findViewById<CircleImageView>(id).colorFilter)
        }
    }

    @Test
    fun visualisationToggleFlipsAndIsSaved() {
        var activity = open()
        val image = activity.findViewById<ImageView>(R.id.toggleImage)
        // createdFromResId tells which drawable resource the image's drawable came from.
        assertEquals(R.drawable.eye_outline, shadowOf(image.drawable).createdFromResId)
        activity.view(R.id.visualizationToggle).performClick()
        // A click swaps in the transition drawable rather than the end-state icon.
        assertEquals(R.drawable.visible_to_invisible, shadowOf(image.drawable).createdFromResId)
        activity = open()
        // Reopened after one flip, the screen shows the end state as a plain icon.
        assertEquals(R.drawable.eye_off_outline, shadowOf(activity.findViewById<ImageView>(R.id.toggleImage).drawable).createdFromResId)
        activity.view(R.id.visualizationToggle).performClick()
        assertEquals(R.drawable.invisible_to_visible, shadowOf(activity.findViewById<ImageView>(R.id.toggleImage).drawable).createdFromResId)
        // The second flip leaves true saved.
        assertTrue(prefs.getBoolean("toggle_state", false))
    }

    @Test
    fun silentMusicShowsTheVolumeSnackbarWhoseActionRaisesIt() {
        val audio = app.getSystemService(AudioManager::class.java)
        // A music stream at volume 0 makes the warning appear when the screen opens.
        shadowOf(audio).setStreamVolume(0)
        val activity = open()
        assertEquals(activity.getString(R.string.snackbar_volume), snackbarText(activity))
        // Robolectric's audio manager raises no stream from 0, so the raise is seen from 1
        shadowOf(audio).setStreamVolume(1)
        activity.view(R.id.snackbar_action).performClick()
        // One step up from 1.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun startWithNoOptionIsRefused() {
        val activity = open()
        activity.view(R.id.brightnessControlText).performClick()
        activity.view(R.id.colorControlText).performClick()
        val startStop = activity.findViewById<MorphButton>(R.id.startStop)
        startStop.performClick()
        // The button keeps its "Start" text, so the refused start did not change it.
        assertEquals("Start", startStop.text.toString())
        assertEquals(activity.getString(R.string.checkbox_error), snackbarText(activity))
    }

    @Test
    fun backAsksBeforeLeavingAndLeavingTurnsTheLampOff() {
        val lamp = startLamp()
        val activity = open()
        waitFor { lamp.clients == 1 }
        lamp.power = "on"
        // Back asks first, and the negative button keeps the activity open.
        activity.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(activity.isFinishing)
        // Past the wake lock's thirty minutes, and without music mode ever started
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
        activity.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button is the one that leaves.
        assertTrue(activity.isFinishing)
        // The lamp is turned off before the connection closes
        waitFor { lamp.clients == 0 }
        assertEquals("off", lamp.power)
    }

    @Test
    fun noLampAndNoWifiAddressCrashNothing() {
        val crashes = ArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects exceptions thrown on any thread, including background ones, under a lock
        // because several threads may add at once.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes.add(e) } }
        try {
            // Granted so the start click runs with record-audio available.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            // Nothing listens on the lamp's port, and the Wi-Fi address is 0
            val activity = open()
            // Real time for the connection attempt to fail on its own thread.
            Thread.sleep(300)
            val slider = activity.findViewById<SeekBar>(R.id.brightnessValue)
            // Calls the SeekBar listener methods on the activity directly, as a drag would.
            activity.onStartTrackingTouch(slider)
            activity.onStopTrackingTouch(slider)
            activity.findViewById<MorphButton>(R.id.startStop).performClick()
            Thread.sleep(300)
            // Read under the same lock the handler uses.
            synchronized(crashes) { assertEquals(emptyList<Throwable>(), crashes) }
        } finally {
            // Restored even when the test fails, so later tests keep the previous handler.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun brightnessSliderTurnsTheLampOnAndSetsItsBrightness() {
        val lamp = startLamp()
        val activity = open()
        waitFor { lamp.clients == 1 }
        val slider = activity.findViewById<SeekBar>(R.id.brightnessValue)
        activity.onStartTrackingTouch(slider)
        // Touching the slider turns the lamp on.
        waitFor { lamp.power == "on" }
        slider.progress = 0
        activity.onStopTrackingTouch(slider)
        // A slider at 0 ends as brightness 1 on the lamp.
        waitFor { lamp.bright == 1 }

        // With no active network, touching the slider finishes the activity.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        activity.onStartTrackingTouch(slider)
        assertTrue(activity.isFinishing)
    }

    // Starts music mode on the lamp, then plays the detector a quiet second and one loud frame
    private fun startMusicAndBeat(lamp: Lamp, activity: MusicActivity) {
        // The record-audio grant and the loopback Wi-Fi address come first, so set_music names
        // 127.0.0.1.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.getSystemService(WifiManager::class.java).connectionInfo).setInetAddress(InetAddress.getLoopbackAddress())
        waitFor { lamp.clients == 1 }
        activity.findViewById<MorphButton>(R.id.startStop).performClick()
        // The options are locked while music mode runs.
        assertFalse(activity.view(R.id.colorControl).isEnabled)
        waitFor { lamp.power == "on" && lamp.musicOn }
        // frame is copied into the app's buffer on each capture, so it is set before the trigger
        // that should read it.
        FftVisualizer.frame = ByteArray(1024) { 10 }
        FftVisualizer.last.triggerDataCapture()
        // 1100 ms of real time pass between the two quiet captures.
        Thread.sleep(1100)
        FftVisualizer.last.triggerDataCapture()
        // Every byte ten times the quiet value, right after the quiet frames.
        FftVisualizer.frame = ByteArray(1024) { 100 }
        FftVisualizer.last.triggerDataCapture()
    }

    /**
     * Matches any logged command that contains the text, so a prefix such as set_bright with its
     * first parameter is enough.
     */
    private fun sent(lamp: Lamp, command: String) = lamp.log.any { it.contains(command) }

    @Test
    fun musicModeDrivesTheLampFromTheBeat() {
        val lamp = startLamp()
        val activity = open()
        startMusicAndBeat(lamp, activity)
        // Parameter 1 and the loopback host set in startMusicAndBeat.
        assertTrue(sent(lamp, "\"set_music\",\"params\":[1,\"127.0.0.1\",5000]"))
        // A low, a mid and a high beat: the chosen colours, brightness by beat
        waitFor { idle(); lamp.rgb == Color.BLUE and 0xFFFFFF && sent(lamp, "\"set_bright\",\"params\":[100") }
        // 16711680 is 0xFF0000 and 65280 is 0x00FF00, so with blue awaited above, all three were
        // sent. Color.BLUE and 0xFFFFFF drops the alpha byte to give 255.
        assertTrue(sent(lamp, "\"set_rgb\",\"params\":[16711680") && sent(lamp, "\"set_rgb\",\"params\":[65280"))

        // A second click stops music mode: the options unlock, the lamp goes off, and after 1.1
        // simulated seconds music mode ends.
        activity.findViewById<MorphButton>(R.id.startStop).performClick()
        assertTrue(activity.view(R.id.colorControl).isEnabled)
        waitFor { lamp.power == "off" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        waitFor { !lamp.musicOn }
    }

    @Test
    fun randomColoursWithoutBrightnessByBeatKeepTheSliderBrightness() {
        // commit writes synchronously, so the first setup of the activity reads these values.
        prefs.edit().putBoolean("switch_color", true).putBoolean("checkbox_brightness", false).commit()
        val lamp = startLamp()
        startMusicAndBeat(lamp, open())
        // 80 is the slider brightness from open's " 80" extra.
        waitFor { idle(); sent(lamp, "set_rgb") && sent(lamp, "\"set_bright\",\"params\":[80,") }
        // With random colours the fixed colour is never sent, and without beat brightness the
        // level never drops to 1.
        assertFalse(sent(lamp, "\"set_rgb\",\"params\":[16711680"))
        assertFalse(sent(lamp, "\"set_bright\",\"params\":[1,"))
    }
}
