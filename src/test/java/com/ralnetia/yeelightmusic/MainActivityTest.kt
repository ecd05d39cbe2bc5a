/*
 * Drives MainActivity under Robolectric, with real sockets on background threads and simulated
 * time on the main looper. Each test opens the activity, ends the search with endSearch, and reads
 * the device list through rows. Lamps started with startLamps are closed after each test.
 * answerSearch instead answers one search itself with hand-written replies, so duplicate and
 * malformed replies can be tested. pull and the searchThread lookup reach private fields by name.
 */
package com.ralnetia.yeelightmusic

import android.Manifest
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ListView
import android.widget.TextView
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by startLamps, so stopLamps closes whatever a test started even when an assertion fails.
     */
    private var lamps: LampStandIn? = null

    private fun startLamps() = LampStandIn("127.0.0.1", listOf(Lamp("Living room", "color", 80, 55443), Lamp("", "mono", 50, 55444))).also { lamps = it }

    @After
    fun stopLamps() {
        lamps?.close()
    }

    private fun open(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    // Lets the replies arrive, then the search's two seconds pass
    private fun endSearch() {
        Thread.sleep(300)
        // Three simulated seconds leave a one-second margin past the search's end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    private fun rows(activity: MainActivity): List<String> {
        val list = activity.findViewById<ListView>(R.id.deviceList)
        return (0 until list.adapter.count).map {
            val row = list.adapter.getView(it, null, list)
            // Rows read as "name | model", for example "Living room | LED Bulb (Color)".
            row.findViewById<TextView>(android.R.id.text1).text.toString() + " | " + row.findViewById<TextView>(android.R.id.text2).text
        }
    }

    // The refresh a pull-down gesture ends in
    private fun pull(activity: MainActivity) {
        // Reads SwipeRefreshLayout's private mListener field by name and calls onRefresh on it, so
        // no touch gesture has to be simulated.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(activity.findViewById(R.id.swiperefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    // One search request answered by the given datagrams, in place of the lamps
    private fun answerSearch(vararg replies: String) {
        val socket = DatagramSocket(null)
        // reuseAddress only takes effect when set before bind. It lets this socket share port 1982
        // with other sockets that set it too.
        socket.reuseAddress = true
        socket.bind(InetSocketAddress("127.0.0.1", 1982))
        Thread {
            socket.use {
                val request = DatagramPacket(ByteArray(1024), 1024)
                // Blocks until one request arrives and sends every reply to the sender's address.
                // use then closes the socket, so exactly one search is answered.
                it.receive(request)
                // reply.length counts chars, which equals the byte count here because the replies
                // are ASCII.
                replies.forEach { reply -> it.send(DatagramPacket(reply.toByteArray(), reply.length, request.socketAddress)) }
            }
        }.start()
    }

    @Test
    fun opensAsksForRecordAudioAndListsTheLampsFound() {
        startLamps()
        val activity = open().get()
        // Record-audio is requested when the screen opens.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))
        endSearch()
        // The second lamp's empty name is replaced by its address; the models color and mono read
        // as Color and White.
        assertEquals(listOf("Living room | LED Bulb (Color)", "127.0.0.1 | LED Bulb (White)"), rows(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.messageEmptyList).visibility)
    }

    @Test
    fun pullToRefreshSearchesAgain() {
        val activity = open().get()
        // No lamps are running yet, so this first search finds nothing.
        endSearch()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.messageEmptyList).visibility)
        // The search that got no reply has ended
        val search = MainActivity::class.java.getDeclaredField("searchThread").apply { isAccessible = true }.get(activity) as Thread
        // join returns after at most a second; the next assertion shows the thread really ended
        // rather than the wait running out.
        search.join(1000)
        assertFalse(search.isAlive)
        // Lamps start only now, so the two rows below can come only from the search started by the
        // pull.
        startLamps()
        pull(activity)
        endSearch()
        assertEquals(2, rows(activity).size)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.messageEmptyList).visibility)
    }

    @Test
    fun searchRepliesAreCheckedAndCountedOnce() {
        val reply = "HTTP/1.1 200 OK\r\nLocation: yeelight://127.0.0.1:55443\r\nmodel: color\r\nbright: 80\r\nname: \r\n"
        // The same reply sent twice, with an empty name, checks that one lamp gives one row and
        // that its address is shown.
        answerSearch(reply, reply)
        val activity = open().get()
        endSearch()
        assertEquals(listOf("127.0.0.1 | LED Bulb (Color)"), rows(activity))

        answerSearch("HTTP/1.1 200 OK\r\nLocation: lamp://127.0.0.1:55443\r\n")
        pull(activity)
        endSearch()
        assertEquals("Yeelight message", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.messageEmptyList).visibility)
    }

    @Test
    fun keepsTheListWhenRecreated() {
        startLamps()
        val controller = open()
        endSearch()
        // Closed before recreating, so a new search would find nothing; two rows mean the list was
        // carried over.
        lamps!!.close()
        controller.recreate()
        endSearch()
        assertEquals(2, rows(controller.get()).size)
    }

    @Test
    fun wifiOffClearsTheListAndOffersItsSettings() {
        startLamps()
        val controller = open()
        endSearch()
        // The shadow WifiManager reports Wi-Fi off from now on; the pause and resume below are
        // what let the activity see the change.
        app.getSystemService(WifiManager::class.java).isWifiEnabled = false
        controller.pause().resume()
        // Runs the work posted by the resume before the list and snackbar are read.
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        assertEquals(emptyList<String>(), rows(activity))
        assertEquals(activity.getString(R.string.snackbar_wifi), activity.findViewById<TextView>(R.id.snackbar_text).text.toString())
        activity.findViewById<View>(R.id.snackbar_action).performClick()
        // nextStartedActivity returns the intent the app started.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun helpButtonShowsTheHelpDialog() {
        val activity = open().get()
        activity.findViewById<View>(R.id.helpButton).performClick()
        // The latest dialog is the one the help button opened.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.warning_no_devices_found), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun tappingALampOpensItsMusicScreen() {
        val lamps = startLamps()
        val activity = open().get()
        endSearch()
        val list = activity.findViewById<ListView>(R.id.deviceList)
        // Position 1 is the mono lamp on port 55444.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 0)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MusicActivity::class.java.name, intent.component!!.className)
        // Every extra is a string, and brightness keeps its leading space: " 50".
        assertEquals(listOf("127.0.0.1", "55444", " 50", "mono"), listOf("ip", "port", "brightness", "model").map { intent.getStringExtra(it) })

        val music = Robolectric.buildActivity(MusicActivity::class.java, intent).setup()
        // The connection happens on another thread, so the lamp's client count is polled.
        waitFor { lamps.lamps[1].clients == 1 }
        assertFalse(music.get().findViewById<View>(R.id.brightnessControl).isEnabled)
        // Destroyed here because this test keeps no controller list for cleanup.
        music.destroy()
    }
}

/** Waits up to five seconds for what another thread or process does. */
fun waitFor(condition: () -> Boolean) {
    // The deadline uses nanoTime, which wall-clock changes do not affect. check throws
    // IllegalStateException with "timed out" once the deadline passes.
    val end = System.nanoTime() + 5_000_000_000L
    while (!condition()) {
        check(System.nanoTime() < end) { "timed out" }
        // Polls every 20 ms; a condition that is already true returns without any sleep.
        Thread.sleep(20)
    }
}
