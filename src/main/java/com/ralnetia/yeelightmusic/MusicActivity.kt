/*
 * Controls one Yeelight lamp over a TCP socket, which a background thread opens to the ip and port
 * intent extras. The activity also turns music mode on and off. Starting music mode sends power on
 * and a set_music command that asks the lamp to connect back to this phone on port 5000. It then
 * runs MusicModeTask, which polls BeatDetector every 150 ms, sends color and brightness commands
 * through a SocketServer and pulses the screen background. Checkbox, switch, beat-color and
 * visualization settings are saved to SharedPreferences as they change and restored in onCreate.
 * releaseResources turns the lamp off and closes everything, both from the exit dialog and from
 * onDestroy.
 */
package com.ralnetia.yeelightmusic

import android.Manifest
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.AnimatedVectorDrawable
import android.media.AudioManager
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.provider.Settings
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.graphics.drawable.AnimatedVectorDrawableCompat
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatCheckBox
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.core.animation.AnimatorKt
import com.ralnetia.yeelightmusic.Utils.BeatDetector
import com.ralnetia.yeelightmusic.Utils.ColorPicker.ColorPickerDialog
import com.ralnetia.yeelightmusic.Utils.SocketServer
import com.ralnetia.yeelightmusic.Utils.YeelightUtils
import com.wnafee.vector.MorphButton
import de.hdodenhof.circleimageview.CircleImageView
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.Socket
import java.nio.ByteBuffer

/**
 * Implements the seek bar listener itself, so brightness slider events arrive in
 * onProgressChanged, onStartTrackingTouch and onStopTrackingTouch below.
 */
class MusicActivity : AppCompatActivity(), SeekBar.OnSeekBarChangeListener {

    // Prefs name
    private val prefsName = "com.example.yeelightmusic.prefs"

    /**
     * Each key stores one UI setting: written by the listeners in onCreate and read back there
     * when the activity starts.
     */
    private val brightnessCheckedKey = "checkbox_brightness"

    private val colorCheckedKey = "checkbox_color"

    private val randomColorKey = "switch_color"

    private val lowColorKey = "color_low"

    private val midColorKey = "color_mid"

    private val highColorKey = "color_high"

    /**
     * Stores the visualization toggle. Default true means the background pulses.
     */
    private val toggleStateKey = "toggle_state"

    // LowMidHigh default colors
    private var lowColor = 0

    /**
     * lowColor, midColor and highColor are loaded from prefs in onCreate and handed to a new
     * MusicModeTask on each start.
     */
    private var midColor = 0

    private var highColor = 0

    /**
     * Lamp model from the intent. "mono" forces brightness control on and hides color control.
     */
    private var model: String = ""

    /**
     * Read by MusicModeTask on every beat to decide whether the background animates. The toggle
     * listener keeps it equal to the stored value.
     */
    private var visualizationOn: Boolean = true

    // Templates for commands to send
    private val powerTemplate = "{\"id\":%id,\"method\":\"set_power\",\"params\":[\"%power\",\"smooth\",1000]}\r\n"

    /**
     * Placeholders such as %id and %brightness are filled by plain string replace. Each command
     * ends in \r\n.
     */
    private val brightnessTemplate = "{\"id\":%id,\"method\":\"set_bright\",\"params\":[%brightness,\"smooth\",200]}\r\n"

    /**
     * %ip and %port are filled by buildMusicCommand.
     */
    private val musicTemplate = "{\"id\":%id,\"method\":\"set_music\",\"params\":[1,\"%ip\",%port]}\r\n"

    /**
     * Inserted as the id of every command the activity builds. Nothing in the activity changes it.
     */
    private var requestId = 1

    // Until the lamp is connected: an unconnected socket, on which sendCommand sends nothing
    private var outputStream = BufferedOutputStream(ByteArrayOutputStream())

    /**
     * Replaced by the connected socket in startSocketThread. Until then it is a new, unconnected
     * Socket.
     */
    private var socket = Socket()

    /**
     * ip and port come from intent extras in onCreate and are used once, to open the socket.
     */
    private var ip: String? = null

    private var port = 0

    /**
     * Opened on the socket's input stream in startSocketThread and closed in releaseResources.
     */
    private var socketReader: BufferedReader? = null

    /**
     * Acquired with a 30-minute timeout in onCreate.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Set when the exit dialog opens, and reset by its negative button and by dismissal. While it
     * is true, onBackPressed performs the default back action.
     */
    private var canExit = false

    /**
     * Flipped by toggleMusicMode. The fallback button reads it to pick its icon.
     */
    private var musicModeOn = false

    /**
     * A new task is created on every start, because an AsyncTask instance can be executed only
     * once.
     */
    private lateinit var musicMode: MusicModeTask

    // SeekBar default brightness
    private var brightness = 0

    // Volume components
    private lateinit var volumeObserver: VolumeObserver

    /**
     * Indefinite snackbar that is shown whenever media volume is 0. It is hidden by VolumeObserver
     * or by its own action button.
     */
    private lateinit var volumeSnackbar: Snackbar

    private lateinit var audioManager: AudioManager

    // Button with ripple effect
    private lateinit var startStop: MorphButton

    // Build on/off command for Yeelight
    private fun buildPowerCommand(on: Boolean): String {
        // Example: with requestId 1 and on = true the result is
        // {"id":1,"method":"set_power","params":["on","smooth",1000]} followed by \r\n.
        return powerTemplate.replace("%id", requestId.toString())
            .replace("%power", if (on) "on" else "off")
    }

    // Build brightness command for Yeelight
    private fun buildBrightnessCommand(value: Int): String {
        // Example: with value 75 and requestId 1 the params become [75,"smooth",200].
        return brightnessTemplate.replace("%id", requestId.toString())
            .replace("%brightness", value.toString())
    }

    // Attach global layout listener to get snackbar's final height on screen drawn
    private fun attachLayoutListener(context: Context, view: View) {
        val viewTreeObserver = view.viewTreeObserver
        // isAlive is checked because adding a listener to a dead ViewTreeObserver throws. The
        // added listener removes itself after the first layout.
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnGlobalLayoutListener(LayoutHeightListener(view, context))
        }
    }

    // Animate visualizer toggle button
    private fun animateIcon(view: View) {
        // The cast assumes an ImageView. The platform and support-library animated drawables each
        // need their own start call, and any other drawable is left unanimated.
        val drawable = (view as ImageView).drawable
        if (drawable is AnimatedVectorDrawable) {
            drawable.start()
        } else if (drawable is AnimatedVectorDrawableCompat) {
            drawable.start()
        }
    }

    // Check whether a permission is granted
    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    // Request a permission
    private fun requestPermission(permission: String) {
        // 101 is the request code. onRequestPermissionsResult ignores the answer, so after
        // granting, the user has to tap start again.
        ActivityCompat.requestPermissions(this, arrayOf(permission), 101)
    }

    /**
     * Builds the set_music command, which tells the lamp to connect back to this phone's Wi-Fi
     * address on port 5000. WifiInfo.ipAddress is a plain int holding the address's bytes
     * lowest first, so its four bytes are reversed. Without a Wi-Fi address it is 0.0.0.0.
     */
    private fun buildMusicCommand(): String {
        // Get local IP address
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo: WifiInfo = wifiManager.connectionInfo
        val ipAddress: Int = wifiInfo.ipAddress
        val ipByteArray = ByteBuffer.allocate(4).putInt(ipAddress).array()
        ipByteArray.reverse()

        // A four-byte array gives an IPv4 address without any name lookup.
        val address: InetAddress = InetAddress.getByAddress(ipByteArray)
        // Strip any slash from the host address
        val myIp = address.hostAddress.replace("/", "")

        // Port 5000 must match the SocketServer(5000) opened in MusicModeTask.startServer, since
        // that is where the lamp is asked to connect.
        return musicTemplate.replace("%id", requestId.toString())
            .replace("%ip", myIp)
            .replace("%port", "5000")
    }

    /**
     * Runs from the exit dialog and again from onDestroy. The lamp is turned off before its
     * connection closes. musicMode stays uninitialized until music mode first starts. The empty
     * catch absorbs any repeated release or close.
     */
    private fun releaseResources() {
        // Ends the socket thread's waiting loop so that thread can exit.
        socketAlive = false
        applicationContext.contentResolver.unregisterContentObserver(volumeObserver)
        // join() blocks the caller until the power-off command has been written or has failed, so
        // the socket below is not closed before the command is sent.
        Thread {
            YeelightUtils.sendCommand(buildPowerCommand(false), socket, outputStream)
        }.apply { start() }.join()
        try {
            // The timed lock is no longer held once its 30 minutes have lapsed
            if (wakeLock?.isHeld == true) wakeLock?.release()
            musicModeOn = false
            if (::musicMode.isInitialized) {
                // cancel(true) interrupts the task's sleep. stopEffects clears running and closes
                // the beat detector and server.
                musicMode.cancel(true)
                musicMode.stopEffects()
            }
            // The socket is closed first, then the streams built on it. Any exception from a
            // repeated close lands in the catch.
            socket.close()
            outputStream.close()
            socketReader?.close()
        } catch (e: Exception) {}
    }

    private fun showExitDialog() {
        // Set before the dialog shows, so onBackPressed knows a dialog has been opened.
        canExit = true
        val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        builder.setMessage(R.string.dialog_message)
        builder.setTitle(R.string.dialog_title)
        // The connection is released before finish(). onDestroy then calls releaseResources a
        // second time.
        builder.setPositiveButton(R.string.dialog_positive) { _, _ ->
            releaseResources()
            finish()
        }
        builder.setNegativeButton(R.string.dialog_negative) { _, _ ->
            canExit = false
        }
        // Android also calls the dismiss listener after either button is pressed, so canExit
        // returns to false whichever way the dialog closes.
        builder.setOnDismissListener {
            canExit = false
        }
        // Create and show the alert dialog
        val dialog = builder.create()
        dialog.show()
    }

    // Start music mode and update GUI
    private fun toggleMusicMode() {
        // When music mode is on, this re-enables the setting controls, stops the task and turns
        // the lamp off. When it is off, it locks the controls, because setModes copies their
        // values into the task only once, then powers the lamp on and starts the task.
        if (musicModeOn) {
            musicModeOn = false

            // If not mono Yeelight, enable Brightness checkbox
            if (model != "mono") {
                findViewById<AppCompatCheckBox>(R.id.brightnessControl).isEnabled = true
                findViewById<TextView>(R.id.brightnessControlText).isEnabled = true

                // Change color of Brightness checkbox
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // CompoundButton.buttonTintList exists only from API 21, which is why every
                    // tint change here is version-checked.
                    findViewById<AppCompatCheckBox>(R.id.brightnessControl).buttonTintList = ResourcesCompat.getColorStateList(resources, R.color.color_list_enabled, null)
                }
                findViewById<TextView>(R.id.brightnessControlText).setTextColor(ResourcesCompat.getColor(resources, R.color.colorAccent, null))
            }

            // Change color of color checkbox
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById<AppCompatCheckBox>(R.id.colorControl).buttonTintList = ResourcesCompat.getColorStateList(resources, R.color.color_list_enabled, null)
            }

            findViewById<TextView>(R.id.colorControlText).setTextColor(ResourcesCompat.getColor(resources, R.color.colorAccent, null))
            findViewById<TextView>(R.id.randomColorText).setTextColor(ResourcesCompat.getColor(resources, R.color.colorAccent, null))

            // Enable checkboxes and switch
            findViewById<AppCompatCheckBox>(R.id.colorControl).isEnabled = true
            findViewById<TextView>(R.id.colorControlText).isEnabled = true
            findViewById<Switch>(R.id.randomColor).isEnabled = true
            findViewById<TextView>(R.id.randomColorText).isEnabled = true

            // Enable color pickers
            findViewById<CircleImageView>(R.id.colorLow).isEnabled = true
            findViewById<CircleImageView>(R.id.colorMid).isEnabled = true
            findViewById<CircleImageView>(R.id.colorHigh).isEnabled = true

            // Effects are stopped before the power-off command. That command goes over the control
            // socket from startSocketThread, not through the task's SocketServer.
            musicMode.cancel(true)
            musicMode.stopEffects()
            Thread {
                YeelightUtils.sendCommand(buildPowerCommand(false), socket, outputStream)
            }.start()
        } else {
            musicModeOn = true

            // Change color of checkboxes
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById<AppCompatCheckBox>(R.id.brightnessControl).buttonTintList = ResourcesCompat.getColorStateList(resources, R.color.color_list_disabled, null)
                findViewById<AppCompatCheckBox>(R.id.colorControl).buttonTintList = ResourcesCompat.getColorStateList(resources, R.color.color_list_disabled, null)
            }

            findViewById<TextView>(R.id.brightnessControlText).setTextColor(ResourcesCompat.getColor(resources, R.color.colorDisabled, null))
            findViewById<TextView>(R.id.colorControlText).setTextColor(ResourcesCompat.getColor(resources, R.color.colorDisabled, null))
            findViewById<TextView>(R.id.randomColorText).setTextColor(ResourcesCompat.getColor(resources, R.color.colorDisabled, null))

            // Disable checkboxes and switch
            findViewById<AppCompatCheckBox>(R.id.brightnessControl).isEnabled = false
            findViewById<TextView>(R.id.brightnessControlText).isEnabled = false
            findViewById<AppCompatCheckBox>(R.id.colorControl).isEnabled = false
            findViewById<TextView>(R.id.colorControlText).isEnabled = false
            findViewById<Switch>(R.id.randomColor).isEnabled = false
            findViewById<TextView>(R.id.randomColorText).isEnabled = false

            // Disable color pickers
            findViewById<CircleImageView>(R.id.colorLow).isEnabled = false
            findViewById<CircleImageView>(R.id.colorMid).isEnabled = false
            findViewById<CircleImageView>(R.id.colorHigh).isEnabled = false

            // Turn the lamp on smoothly
            Thread {
                YeelightUtils.sendCommand(buildPowerCommand(true), socket, outputStream)
            }.start()

            // Start music mode
            musicMode = MusicModeTask()
            musicMode.setBackground(findViewById(R.id.musicLayout))
            musicMode.setBeatColors(lowColor, midColor, highColor)
            musicMode.setModes(findViewById<AppCompatCheckBox>(R.id.brightnessControl).isChecked,
                findViewById<AppCompatCheckBox>(R.id.colorControl).isChecked,
                findViewById<Switch>(R.id.randomColor).isChecked)
            musicMode.execute()

            // Start music mode on Yeelight
            Thread {
                // execute runs onPreExecute synchronously, so the thread that opens the port-5000
                // server has already been started when set_music is sent.
                YeelightUtils.sendCommand(buildMusicCommand(), socket, outputStream)
            }.start()
        }
    }

    // Start socket thread
    private var socketAlive = true

    /**
     * socket, outputStream and socketReader are assigned only here, on this thread, once the
     * connection to ip:port succeeds. If it fails, they stay unconnected and unset and only the
     * stack trace is printed.
     */
    private fun startSocketThread() {
        Thread {
            try {
                socketAlive = true
                // Blocks this thread until the connection is made or throws. On failure the fields
                // keep their unconnected values.
                socket = Socket(ip, port)
                socket.keepAlive = true
                outputStream = BufferedOutputStream(socket.getOutputStream())
                socketReader = BufferedReader(InputStreamReader(socket.getInputStream()))
                // Keeps the thread running until releaseResources sets socketAlive to false.
                // Nothing is read from socketReader here.
                while (socketAlive) {
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    // Ask before leaving
    override fun onBackPressed() {
        // Opens the exit dialog instead of leaving, unless a dialog has already set canExit.
        if (!canExit) {
            showExitDialog()
        } else {
            super.onBackPressed()
        }
    }

    // On music activity creadted
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music)

        supportActionBar?.hide()

        // Mode 0 is MODE_PRIVATE. One editor is shared by all the listeners below, and each one
        // calls apply after its put.
        val prefs = this.getSharedPreferences(prefsName, 0)
        val editor = prefs.edit()

        // On close button clicked
        findViewById<LinearLayout>(R.id.close).setOnClickListener {
            showExitDialog()
        }

        // Restore visualization toggle button state
        visualizationOn = prefs.getBoolean(toggleStateKey, true)
        if (visualizationOn) {
            findViewById<ImageView>(R.id.toggleImage).setImageResource(R.drawable.eye_outline)
        } else {
            findViewById<ImageView>(R.id.toggleImage).setImageResource(R.drawable.eye_off_outline)
        }

        // On visualization toggle button clicked
        findViewById<LinearLayout>(R.id.visualizationToggle).setOnClickListener {
            // Reads the stored state rather than the field and saves its inverse. The field is
            // flipped at the end, so MusicModeTask sees the new state on its next beat.
            visualizationOn = prefs.getBoolean(toggleStateKey, true)
            editor.putBoolean(toggleStateKey, !visualizationOn)
            editor.apply()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later an animated drawable moves between the two icons. Older
                // versions jump straight to the static icon for the new state.
                if (visualizationOn) {
                    findViewById<ImageView>(R.id.toggleImage).setImageResource(R.drawable.visible_to_invisible)
                } else {
                    findViewById<ImageView>(R.id.toggleImage).setImageResource(R.drawable.invisible_to_visible)
                }
                animateIcon(findViewById<ImageView>(R.id.toggleImage))
            } else {
                if (visualizationOn) {
                    findViewById<ImageView>(R.id.toggleImage).setImageResource(R.drawable.eye_off_outline)
                } else {
                    findViewById<ImageView>(R.id.toggleImage).setImageResource(R.drawable.eye_outline)
                }
            }

            visualizationOn = !visualizationOn
        }

        // Let the layout extend beyond the screen decorations
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lets content draw under the system bars. This is why the button margin and snackbars
            // below add the navigation bar height.
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }

        // Get default colors
        lowColor = prefs.getInt(lowColorKey, ResourcesCompat.getColor(resources, R.color.colorDefaultLow, null))
        // Each color falls back to its resource default until the user picks one.
        midColor = prefs.getInt(midColorKey, ResourcesCompat.getColor(resources, R.color.colorDefaultMid, null))
        highColor = prefs.getInt(highColorKey, ResourcesCompat.getColor(resources, R.color.colorDefaultHigh, null))

        // Set savedcolors in color pickers
        findViewById<CircleImageView>(R.id.colorLow).setColorFilter(lowColor)
        findViewById<CircleImageView>(R.id.colorMid).setColorFilter(midColor)
        findViewById<CircleImageView>(R.id.colorHigh).setColorFilter(highColor)

        // Watch media volume changes
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
        // This Handler is bound to the main looper, because onCreate runs on the UI thread.
        // onChange can therefore touch the snackbar.
        volumeObserver = VolumeObserver(Handler())
        // Any change under Settings.System, including descendants, triggers a volume recheck. The
        // observer is unregistered in releaseResources.
        applicationContext.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver)

        // Make ripple button margin responsive
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // startStop is assigned only here, so it may be used only inside Lollipop-guarded
            // code. Its bottom margin is 32 dp plus the navigation bar height.
            startStop = findViewById<MorphButton>(R.id.startStop)
            val startStopLayoutParams = startStop.layoutParams as CoordinatorLayout.LayoutParams
            startStopLayoutParams.bottomMargin = YeelightUtils.dpToPx(this, 32) + YeelightUtils.navigationBarHeight(this)
            startStop.layoutParams = startStopLayoutParams
        }

        // Init snackbar for custom volume button
        volumeSnackbar = Snackbar.make(findViewById(R.id.musicLayout), R.string.snackbar_volume, Snackbar.LENGTH_INDEFINITE)
        val volumeSnackbarLayoutView: View = volumeSnackbar.view

        // Manually fit layout to final size
        attachLayoutListener(this, volumeSnackbarLayoutView)

        // Set colors of snackbar
        volumeSnackbarLayoutView.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
        val textView = volumeSnackbarLayoutView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(ResourcesCompat.getColor(resources, R.color.colorSubtitle, null))
        volumeSnackbar.setAction(R.string.snackbar_volume_action, VolumeButtonListener())
        // Assigned after the observer is registered. That is fine because the observer's onChange
        // is posted to the main thread and cannot run before onCreate returns.
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        // Show snackbar if volume is 0
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            volumeSnackbar.show()
        }

        // Keep the CPU awake for up to 30 minutes
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag")
        // 1800000 ms is 30 × 60 × 1000.
        wakeLock?.acquire(1800000L)

        ip = intent.getStringExtra("ip")
        // These extras are required: a missing or non-numeric port or brightness makes toInt
        // throw. Brightness is trimmed first, so " 75 " parses as 75.
        port = intent.getStringExtra("port").toInt()
        brightness = intent.getStringExtra("brightness").trim().toInt()

        // On check checkbox brightness control
        findViewById<AppCompatCheckBox>(R.id.brightnessControl).setOnCheckedChangeListener { _, isChecked ->
            // Show the brightness seekbar only when brightness is not controlled by beats
            if (isChecked) {
                findViewById<SeekBar>(R.id.brightnessValue).visibility = View.GONE
            } else {
                findViewById<SeekBar>(R.id.brightnessValue).visibility = View.VISIBLE
            }

            // The value is saved only while at least one box stays checked. Example: with only
            // color checked, unchecking it leaves both off, so nothing is written and the stored
            // value stays true.
            if (findViewById<AppCompatCheckBox>(R.id.brightnessControl).isChecked ||
                findViewById<AppCompatCheckBox>(R.id.colorControl).isChecked) {
                editor.putBoolean(brightnessCheckedKey, isChecked)
                editor.apply()
            }
        }

        // Tapping the label toggles the box, which fires the checked-change listener above.
        findViewById<TextView>(R.id.brightnessControlText).setOnClickListener {
            findViewById<AppCompatCheckBox>(R.id.brightnessControl).isChecked =
                    !findViewById<AppCompatCheckBox>(R.id.brightnessControl).isChecked
        }

        findViewById<TextView>(R.id.colorControlText).setOnClickListener {
            findViewById<AppCompatCheckBox>(R.id.colorControl).isChecked =
                    !findViewById<AppCompatCheckBox>(R.id.colorControl).isChecked
        }

        findViewById<TextView>(R.id.randomColorText).setOnClickListener {
            // Setting isChecked in code does not run the switch's OnClickListener, so picker
            // visibility and the saved value are updated here as well.
            findViewById<Switch>(R.id.randomColor).isChecked = !findViewById<Switch>(R.id.randomColor).isChecked
            if (findViewById<Switch>(R.id.randomColor).isChecked) {
                findViewById<LinearLayout>(R.id.colorPicker).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.colorPicker).visibility = View.VISIBLE
            }
            editor.putBoolean(randomColorKey, findViewById<Switch>(R.id.randomColor).isChecked)
            editor.apply()
        }

        // On check checkbox color control
        findViewById<AppCompatCheckBox>(R.id.colorControl).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // With color control on, the fixed-color picker is shown only when random colors
                // are off. The random-color row is shown in both cases.
                if (findViewById<Switch>(R.id.randomColor).isChecked) {
                    findViewById<LinearLayout>(R.id.colorPicker).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.colorPicker).visibility = View.VISIBLE
                }
                findViewById<LinearLayout>(R.id.randomColorLayout).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.colorPicker).visibility = View.GONE
                findViewById<LinearLayout>(R.id.randomColorLayout).visibility = View.GONE
            }

            if (findViewById<AppCompatCheckBox>(R.id.brightnessControl).isChecked ||
                findViewById<AppCompatCheckBox>(R.id.colorControl).isChecked) {
                editor.putBoolean(colorCheckedKey, isChecked)
                editor.apply()
            }
        }

        // An OnClickListener runs only on user taps, so restoring isChecked in onCreate does not
        // trigger it.
        findViewById<Switch>(R.id.randomColor).setOnClickListener {
            if (findViewById<Switch>(R.id.randomColor).isChecked) {
                findViewById<LinearLayout>(R.id.colorPicker).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.colorPicker).visibility = View.VISIBLE
            }
            editor.putBoolean(randomColorKey, findViewById<Switch>(R.id.randomColor).isChecked)
            editor.apply()
        }

        // Restore checkbox value
        findViewById<AppCompatCheckBox>(R.id.brightnessControl).isChecked = prefs.getBoolean(brightnessCheckedKey, true)
        findViewById<AppCompatCheckBox>(R.id.colorControl).isChecked = prefs.getBoolean(colorCheckedKey, true)

        findViewById<Switch>(R.id.randomColor).isChecked = prefs.getBoolean(randomColorKey, false)
        if (findViewById<AppCompatCheckBox>(R.id.colorControl).isChecked) {
            // The switch has only a click listener, so its restored state has to be applied to the
            // picker here by hand.
            if (findViewById<Switch>(R.id.randomColor).isChecked) {
                findViewById<LinearLayout>(R.id.colorPicker).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.colorPicker).visibility = View.VISIBLE
            }
        }

        // Set SeekBar min value to 1 if device API is high enough
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // SeekBar.min exists only from API 26. Below that the bar can reach 0, which
            // onProgressChanged raises to 1.
            findViewById<SeekBar>(R.id.brightnessValue).min = 1
        }
        findViewById<SeekBar>(R.id.brightnessValue).max = 100
        // The slider starts at the brightness extra, for example 75 of 100.
        findViewById<SeekBar>(R.id.brightnessValue).progress = brightness
        findViewById<SeekBar>(R.id.brightnessValue).setOnSeekBarChangeListener(this)

        // Start or stop music mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Set only on Lollipop and later, matching where startStop is assigned.
            startStop.setOnClickListener {
                // Start music mode if the network is not lost
                if (!YeelightUtils.isNetworkAvailable(this@MusicActivity)) {
                    // Leaves without the exit dialog. onDestroy still turns the lamp off and
                    // releases resources.
                    finish()
                } else {
                    // If none of checboxes is checked show error
                    if (!findViewById<AppCompatCheckBox>(R.id.colorControl).isChecked &&
                        !findViewById<AppCompatCheckBox>(R.id.brightnessControl).isChecked) {
                        // Puts the morph button back in its START state, so it does not look as if
                        // music mode started.
                        startStop.setState(MorphButton.MorphState.START, false)
                        val checkboxSnackbar = Snackbar.make(findViewById(R.id.musicLayout), R.string.checkbox_error, Snackbar.LENGTH_LONG)
                        val checkboxSnackbarLayoutView: View = checkboxSnackbar.view

                        attachLayoutListener(this@MusicActivity, checkboxSnackbarLayoutView)

                        checkboxSnackbarLayoutView.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
                        val textView = checkboxSnackbarLayoutView.findViewById<TextView>(R.id.snackbar_text)
                        textView.setTextColor(ResourcesCompat.getColor(resources, R.color.colorSubtitle, null))

                        checkboxSnackbar.show()
                    } else {
                        // Check if record audio permission is granted
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                            if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
                                startStop.setState(MorphButton.MorphState.START, false)
                                requestPermission(Manifest.permission.RECORD_AUDIO)
                            } else {
                                toggleMusicMode()
                            }
                        } else {
                            toggleMusicMode()
                        }
                    }
                }
            }
        }

        // Fallback button start stop
        if (findViewById<FloatingActionButton>(R.id.startStopFallback) != null) {
            // Unlike startStop, this button swaps its own icon: play when stopping and pause when
            // starting. The error paths return early, so toggleMusicMode runs only when a start
            // passes both checks or when stopping.
            findViewById<FloatingActionButton>(R.id.startStopFallback).setOnClickListener {
                if (musicModeOn) {
                    findViewById<FloatingActionButton>(R.id.startStopFallback).setImageResource(R.drawable.play_fallback)
                } else {
                    // If none of checboxes is checked show error
                    if (!findViewById<AppCompatCheckBox>(R.id.colorControl).isChecked &&
                        !findViewById<AppCompatCheckBox>(R.id.brightnessControl).isChecked) {
                        val snackbar = Snackbar.make(findViewById(R.id.musicLayout), R.string.checkbox_error, Snackbar.LENGTH_LONG)
                        val snackbarLayoutView: View = snackbar.view

                        attachLayoutListener(this@MusicActivity, snackbarLayoutView)

                        snackbarLayoutView.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
                        val textView = snackbarLayoutView.findViewById<TextView>(R.id.snackbar_text)
                        textView.setTextColor(ResourcesCompat.getColor(resources, R.color.colorSubtitle, null))

                        snackbar.show()

                        return@setOnClickListener
                    }

                    // Check if record audio permission is granted
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
                            requestPermission(Manifest.permission.RECORD_AUDIO)
                            return@setOnClickListener
                        }
                    }

                    findViewById<FloatingActionButton>(R.id.startStopFallback).setImageResource(R.drawable.pause_fallback)
                }

                // Reached when stopping, and when starting after both checks have passed.
                toggleMusicMode()
            }
        }

        // Init color picker dialog
        val colorPickerBuilder = ColorPickerDialog.ColorPickerBuilder(this)
            .enableAlpha(false)
            .okTitle(getString(R.string.color_wheel_ok))
            .cancelTitle(getString(R.string.color_wheel_cancel))
            .showIndicator(false).showValue(false).initialColor(Color.WHITE)

        // Set color for low beat
        findViewById<CircleImageView>(R.id.colorLow).setOnClickListener {
            // initialColor is reset from prefs on every tap, so the shared builder opens at the
            // saved color for this band rather than the last band edited.
            colorPickerBuilder.initialColor(prefs.getInt(lowColorKey, ResourcesCompat.getColor(resources, R.color.colorDefaultLow, null)))
            val colorPickerDialog = colorPickerBuilder.build()
            colorPickerDialog.show(findViewById(R.id.musicLayout), object : ColorPickerDialog.ColorPickerListener {
                override fun onColorPicked(color: Int) {
                    // The new color reaches the lamp on the next start, when setBeatColors copies
                    // it. The pickers are disabled while music mode runs.
                    lowColor = color
                    editor.putInt(lowColorKey, lowColor)
                    editor.apply()
                    findViewById<CircleImageView>(R.id.colorLow).setColorFilter(lowColor)
                }

                override fun onColorChanged(color: Int, fromUser: Boolean) {
                    // Nothing to do here
                }
            })
        }

        // Set color for mid beat
        findViewById<CircleImageView>(R.id.colorMid).setOnClickListener {
            colorPickerBuilder.initialColor(prefs.getInt(midColorKey, ResourcesCompat.getColor(resources, R.color.colorDefaultMid, null)))
            val colorPickerDialog = colorPickerBuilder.build()
            colorPickerDialog.show(findViewById(R.id.musicLayout), object : ColorPickerDialog.ColorPickerListener {
                override fun onColorPicked(color: Int) {
                    midColor = color
                    editor.putInt(midColorKey, midColor)
                    editor.apply()
                    findViewById<CircleImageView>(R.id.colorMid).setColorFilter(midColor)
                }

                override fun onColorChanged(color: Int, fromUser: Boolean) {
                    // Nothing to do here
                }
            })
        }

        // Set color for high beat
        findViewById<CircleImageView>(R.id.colorHigh).setOnClickListener {
            colorPickerBuilder.initialColor(prefs.getInt(highColorKey, ResourcesCompat.getColor(resources, R.color.colorDefaultHigh, null)))
            val colorPickerDialog = colorPickerBuilder.build()
            colorPickerDialog.show(findViewById(R.id.musicLayout), object : ColorPickerDialog.ColorPickerListener {
                override fun onColorPicked(color: Int) {
                    highColor = color
                    editor.putInt(highColorKey, highColor)
                    editor.apply()
                    findViewById<CircleImageView>(R.id.colorHigh).setColorFilter(highColor)
                }

                override fun onColorChanged(color: Int, fromUser: Boolean) {
                    // Nothing to do here
                }
            })
        }

        // Read after the listeners are attached, so forcing the boxes below fires them.
        model = intent.getStringExtra("model")

        // If Yeelight is a mono, disable brightness checkbox
        if (model == "mono") {
            // Checking brightness and unchecking color fire their listeners. Those listeners hide
            // the color picker and the random-color row, and save color control as off.
            findViewById<AppCompatCheckBox>(R.id.brightnessControl).isChecked = true
            findViewById<AppCompatCheckBox>(R.id.brightnessControl).isEnabled = false
            findViewById<TextView>(R.id.brightnessControlText).isEnabled = false

            // Disable color checkbox
            findViewById<AppCompatCheckBox>(R.id.colorControl).isChecked = false
            findViewById<AppCompatCheckBox>(R.id.colorControl).visibility = View.GONE
            findViewById<TextView>(R.id.colorControlText).visibility = View.GONE

            // Change color of checkboxes
            findViewById<TextView>(R.id.brightnessControlText).setTextColor(ResourcesCompat.getColor(resources, R.color.colorDisabled, null))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById<AppCompatCheckBox>(R.id.brightnessControl).buttonTintList = ResourcesCompat.getColorStateList(resources, R.color.color_list_disabled, null)
            }
        }

        // Start socket thread
        startSocketThread()
    }

    // Turn the lamp off and release resources
    override fun onDestroy() {
        super.onDestroy()
        // Because releaseResources joins the power-off thread, onDestroy waits until that command
        // is written or fails.
        releaseResources()
    }

    // On seekbar value changed
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Example: progress 0 (possible below API 26) is stored as 1. The value is sent only when
        // the touch ends.
        brightness = progress

        // Brightness must be at least 1
        if (brightness == 0) {
            brightness = 1
        }
    }

    /**
     * Permission answers are ignored, so music mode never starts from here.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // Touching the slider turns the lamp on first, so a brightness change also lights a lamp
        // that was off.
        if (!YeelightUtils.isNetworkAvailable(this)) {
            finish()
        } else {
            Thread {
                YeelightUtils.sendCommand(buildPowerCommand(true), socket, outputStream)
            }.start()
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (!YeelightUtils.isNetworkAvailable(this)) {
            finish()
        } else {
            Thread {
                // brightness holds the last progress, raised to at least 1.
                YeelightUtils.sendCommand(buildBrightnessCommand(brightness), socket, outputStream)
            }.start()
        }
    }

    // Raise media volume and hide the volume snackbar
    inner class VolumeButtonListener : View.OnClickListener {
        override fun onClick(view: View) {
            // Raises media volume one step and shows the system volume UI. VolumeObserver would
            // also hide the snackbar once volume is above 0.
            audioManager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI
            )
            volumeSnackbar.dismiss()
        }
    }

    // Show or hide custom snackbar depending on current volume
    inner class VolumeObserver(handler: Handler) : android.database.ContentObserver(handler) {
        /**
         * Runs on the main thread through the handler given in onCreate. It rechecks volume on
         * every observed settings change, not only volume changes.
         */
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            super.onChange(selfChange, uri)
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                volumeSnackbar.show()
            } else {
                volumeSnackbar.dismiss()
            }
        }
    }

    // AsyncTask to process beats
    @SuppressLint("StaticFieldLeak")
    inner class MusicModeTask : AsyncTask<Void, Int, String>() {

        // Reference to detect beats
        private lateinit var beatDetector: BeatDetector

        // Socket server to send actions
        private lateinit var server: SocketServer

        // Background layout to pulse
        private lateinit var background: CoordinatorLayout

        // Last background color set and brightness value
        private var lastColor = 0

        /**
         * Last brightness sent, where 0 means nothing sent yet or dimmed by the no-beat path. It
         * is set from the sending threads after each send.
         */
        private var lastPower = 0

        /**
         * Color of the latest beat. The background animations start or end at this color.
         */
        private var currentColor = 0

        // Templates for commands to send
        private val colorTemplate = "{\"id\":%id,\"method\":\"set_rgb\",\"params\":[%color,\"smooth\",150]}\r\n"

        /**
         * Used for beat changes with a 150 ms transition. The slow template below uses 1000 ms and
         * serves only the no-beat dim.
         */
        private val brightnessTemplate = "{\"id\":%id,\"method\":\"set_bright\",\"params\":[%brightness,\"smooth\",150]}\r\n"

        private val brightnessTemplateSlow = "{\"id\":%id,\"method\":\"set_bright\",\"params\":[%brightness,\"smooth\",1000]}\r\n"

        /**
         * Separate from the activity's requestId, and also never changed.
         */
        private var requestId = 1

        // State of current task
        private var running = false

        private var colorEnabled = false

        // Music mode values
        private var brightnessEnabled = false

        /**
         * Set to 1, 50 or 100 for low, mid and high beats.
         */
        private var brightnessValue = 1

        private var lowBeatColor = 0

        private var midBeatColor = 0

        private var highBeatColor = 0

        private var randomColors = false

        // Animator and pulse reference to show color changes
        private var backgroundPulsed = false

        // Set background reference
        fun setBackground(backgroundLayout: CoordinatorLayout) {
            background = backgroundLayout
            // The first pulse animates from this dark color.
            currentColor = Color.parseColor("#303030")
        }

        // Set colors for each beat
        fun setBeatColors(low: Int, mid: Int, high: Int) {
            lowBeatColor = low
            midBeatColor = mid
            highBeatColor = high
        }

        // Set modes values
        fun setModes(brightness: Boolean, color: Boolean, random: Boolean) {
            brightnessEnabled = brightness
            colorEnabled = color
            randomColors = random
        }

        // Start socket server
        private fun startServer() {
            // Runs on the thread started in onPreExecute, so whatever acceptClient waits on stays
            // off the UI thread.
            server = SocketServer(5000)
            server.acceptClient()
        }

        // Stop beat detection and close the server
        fun stopEffects() {
            // With color and visualization on, the background fades back over 1000 ms and the
            // detector and server close when the fade ends. Otherwise they close at once. A second
            // call finds running false and takes the immediate path, and the catch absorbs any
            // repeated close.
            if (colorEnabled && running && visualizationOn) {
                val colorAnimation = ValueAnimator()
                colorAnimation.setIntValues(currentColor, ResourcesCompat.getColor(resources, R.color.colorBackground, null))
                colorAnimation.setEvaluator(ArgbEvaluator())
                colorAnimation.addUpdateListener { valueAnimator -> findViewById<CoordinatorLayout>(R.id.musicLayout).setBackgroundColor(valueAnimator.animatedValue as Int) }
                colorAnimation.duration = 1000
                AnimatorKt.doOnEnd(colorAnimation) {
                    running = false
                    try {
                        beatDetector.stop()
                        server.close()
                    } catch (e: Exception) {

                    }
                }
                colorAnimation.start()
            } else {
                running = false
                try {
                    beatDetector.stop()
                    server.close()
                } catch (e: Exception) {

                }
            }
        }

        // Before start listener
        override fun onPreExecute() {
            // Start loop
            running = true

            // Start server thread
            Thread {
                startServer()
            }.start()

            // Start beat detection
            beatDetector = BeatDetector()
            // Started on the UI thread. doInBackground reads its lowBeat, midBeat and highBeat
            // flags.
            beatDetector.start()

            // Pulse background with first color
            if (colorEnabled && visualizationOn) {
                val colorAnimation = ValueAnimator()
                // First pulse: from #303030 to the mid beat color over 1000 ms.
                colorAnimation.setIntValues(currentColor, midBeatColor)
                colorAnimation.setEvaluator(ArgbEvaluator())
                colorAnimation.addUpdateListener { valueAnimator -> background.setBackgroundColor(valueAnimator.animatedValue as Int) }
                colorAnimation.duration = 1000
                colorAnimation.start()
            }
        }

        // Background task
        override fun doInBackground(vararg params: Void?): String {
            while (running) {
                var beat = 0
                // Flags are checked in the order low, mid, high, and only the one reported is
                // cleared. Example: if low and high are both set, this pass publishes 1 and the
                // pass 150 ms later publishes 3. With no flag set, 0 is published.
                if (beatDetector.lowBeat) {
                    beat = 1
                    beatDetector.lowBeat = false
                } else if (beatDetector.midBeat) {
                    beat = 2
                    beatDetector.midBeat = false
                } else if (beatDetector.highBeat) {
                    beat = 3
                    beatDetector.highBeat = false
                }

                // Runs on UI thread
                publishProgress(beat)

                // Avoid high CPU usage
                Thread.sleep(150)
            }

            // The result is unused. onPostExecute only calls stopEffects.
            return ""
        }

        // On progress update listener
        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)

            // If no beat detected, dim to the lowest brightness
            if (values[0] != 1 && values[0] != 2 && values[0] != 3) {
                // With no beat, one slow dim to brightness 1 is sent unless lastPower is already
                // 0. Resetting lastPower to 0 then blocks repeats, so a silence sends one command
                // rather than one every 150 ms.
                if (lastPower != 0) {
                    Thread {
                        server.send(brightnessTemplateSlow.replace("%id", requestId.toString()).replace("%brightness", "1"))
                        lastPower = 0
                    }.start()
                }
                return
            }

            // Update colors
            when (values[0]) {
                1 -> {
                    currentColor = lowBeatColor
                    brightnessValue = 1
                }
                2 -> {
                    currentColor = midBeatColor
                    brightnessValue = 50
                }
                3 -> {
                    currentColor = highBeatColor
                    brightnessValue = 100
                }
            }

            // Set color if enabled
            if (colorEnabled) {

                // If random colors enabled
                if (randomColors) {
                    // Obtain unique color
                    do {
                        // Keeps drawing until the random color differs from the last one sent, so
                        // two beats in a row never repeat a color. If two low beats come in a row
                        // with fixed colors, the second is shown in the mid color.
                        currentColor = Color.parseColor(YeelightUtils.randomColor())
                    } while (currentColor == lastColor)
                } else if (lastColor == currentColor && currentColor == lowBeatColor) {
                    // Change low color to mid color if they are the same
                    currentColor = midBeatColor
                }

                // Parse color to 0 -> 16777215
                val rgb = Color.red(currentColor) * 65536 +
                        Color.green(currentColor) * 256 +
                        Color.blue(currentColor)

                // Example: Color.rgb(255, 128, 0) gives 255·65536 + 128·256 + 0 = 16744448.
                Thread {
                    server.send(colorTemplate.replace("%id", requestId.toString()).replace("%color", rgb.toString().replace("-", "")))
                }.start()

                // backgroundPulsed records that the background shows a beat color. After
                // visualization is turned off, the next beat fades it once, over 1000 ms, back to
                // the normal background.
                if (visualizationOn) {
                    val colorAnimation = ValueAnimator()
                    colorAnimation.setIntValues(lastColor, currentColor)
                    colorAnimation.setEvaluator(ArgbEvaluator())
                    colorAnimation.addUpdateListener { valueAnimator -> background.setBackgroundColor(valueAnimator.animatedValue as Int) }
                    colorAnimation.duration = 150
                    colorAnimation.start()
                    backgroundPulsed = true
                } else if (backgroundPulsed) {
                    val colorAnimation = ValueAnimator()
                    colorAnimation.setIntValues(currentColor, ResourcesCompat.getColor(resources, R.color.colorBackground, null))
                    colorAnimation.setEvaluator(ArgbEvaluator())
                    colorAnimation.addUpdateListener { valueAnimator -> background.setBackgroundColor(valueAnimator.animatedValue as Int) }
                    colorAnimation.duration = 1000
                    colorAnimation.start()
                    backgroundPulsed = false
                }

                // Updated only when color control is on, since only that path uses it.
                lastColor = currentColor
            }

            // Set brightness enabled
            if (brightnessEnabled){
                // Example: if the previous send was 1 and this beat is also low, the value is
                // raised to 50 so the change stays visible.
                if (lastPower == brightnessValue && brightnessValue == 1) {
                    brightnessValue = 50
                }
                // Copied into a val, so the thread sends this beat's value even if brightnessValue
                // changes before the thread runs.
                val power = brightnessValue
                Thread {
                    server.send(brightnessTemplate.replace("%id", requestId.toString()).replace("%brightness", power.toString()))
                    lastPower = power
                }.start()
            } else {
                // If no brightness last power has been setted so return (avoid overhead)
                if (lastPower != 0) {
                    return
                }

                // Set user set brightness
                Thread {
                    server.send(brightnessTemplate.replace("%id", requestId.toString()).replace("%brightness", brightness.toString()))
                    lastPower = brightness
                }.start()
            }
        }

        // When music mode stops
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Runs only after doInBackground returns, which needs running to be false, so
            // stopEffects takes its immediate branch.
            stopEffects()
        }

        // When the task is cancelled
        override fun onCancelled() {
            // Runs on the UI thread after cancel(true). Both places that cancel the task also call
            // stopEffects themselves, so this call is a repeat.
            stopEffects()
        }
    }
}
