/*
 * Runs as one test. It sets up the host state, opens MainActivity, then waits real time for lamp
 * replies and simulated time on the main looper. It prints each row of the device list as its two
 * text lines joined by a bar. The lamps are closed when the use block ends, after printing.
 */
package com.ralnetia.yeelightmusic

import android.Manifest
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import lamp.Lamp
import lamp.LampStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.time.Duration

/**
 * Starts the app as its host would: Robolectric, Wi-Fi on with this machine's loopback address as
 * the phone's, record-audio granted and a Visualizer that gives FFT frames; the lamp stand-in
 * serves two lamps. Prints what the main screen shows once its search is over.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FftVisualizer::class])
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val wifi = app.getSystemService(WifiManager::class.java)
        // Loopback matches the address the lamps are served on, so replies and connections stay on
        // this machine.
        shadowOf(wifi.connectionInfo).setInetAddress(InetAddress.getLoopbackAddress())
        // The second lamp has an empty name, so its row shows its address instead.
        LampStandIn("127.0.0.1", listOf(Lamp("Living room", "color", 80, 55443), Lamp("", "mono", 50, 55444))).use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Real time first for the reply threads, then three simulated seconds on the main
            // looper so work due at the end of the search runs.
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            val list = activity.findViewById<ListView>(R.id.deviceList)
            println("Main screen:")
            for (i in 0 until list.adapter.count) {
                // Each row is built from the adapter with no recycled view, so rows are read even
                // when none is attached to the list.
                val row = list.adapter.getView(i, null, list)
                println("  " + row.findViewById<TextView>(android.R.id.text1).text + " | " + row.findViewById<TextView>(android.R.id.text2).text)
            }
            // The empty-list message is printed only when the activity shows it, after any rows.
            if (activity.findViewById<View>(R.id.messageEmptyList).visibility == View.VISIBLE) {
                println("  " + activity.getString(R.string.no_devices_found))
            }
        }
    }
}
