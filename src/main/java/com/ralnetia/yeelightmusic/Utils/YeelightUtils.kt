/*
 * Helpers that keep no state except one shared Random. They read Wi-Fi and connectivity state from
 * system services, open the Wi-Fi settings screen, and write raw command strings to an open
 * socket. They also convert sizes and colours for the UI. Nothing here opens or closes a
 * connection: the socket and its buffered stream belong to the caller.
 */
package com.ralnetia.yeelightmusic.Utils

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.provider.Settings
import android.support.v7.app.ActionBar
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.Socket
import java.util.Random

/**
 * Helpers shared by the screens: network state, the lamp's control connection and sizes.
 */
object YeelightUtils {

    private val random = Random()

    // Wi-Fi is switched on
    fun isWifiEnabled(context: Context): Boolean {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifi.isWifiEnabled
    }

    // There is an active network and it is connected
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no network; comparing with true turns that null
        // into false.
        return connectivity.activeNetworkInfo?.isConnected == true
    }

    // Opens the system Wi-Fi settings; the caller hands the application context, so a new task
    fun openWifiSettings(context: Context) {
        context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // Writes one command to the lamp's control connection and flushes it at once
    fun sendCommand(command: String, socket: Socket, outputStream: BufferedOutputStream) {
        try {
            // A command for a socket that is unconnected or already closed is dropped without any
            // error.
            if (socket.isConnected && !socket.isClosed) {
                // Kotlin's toByteArray encodes as UTF-8. The flush sends the bytes now instead of
                // leaving them in the buffer.
                outputStream.write(command.toByteArray())
                outputStream.flush()
            }
        } catch (e: IOException) {
            // Write failures are only printed; the caller is never told the command was lost.
            e.printStackTrace()
        }
    }

    // Height of the system navigation bar in px, 0 where there is none
    fun navigationBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the platform has no such dimension.
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    fun dpToPx(context: Context, dp: Int): Int {
        // Rounds to the nearest pixel: 24 dp at density 1.5 gives 36 px, and 240 dp at 2.625 gives
        // 630 px.
        return Math.round(dp * context.resources.displayMetrics.density)
    }

    // A random "#RRGGBB" colour
    fun randomColor(): String {
        // nextInt(0x1000000) yields 0 to 0xFFFFFF, and %06X pads to six digits, so 255 becomes
        // #0000FF.
        return String.format("#%06X", random.nextInt(0x1000000))
    }

    // Flat action bar, like the app's snackbars
    fun setupActionBar(actionBar: ActionBar?) {
        // Does nothing when there is no action bar.
        actionBar?.elevation = 0f
    }
}
