/*
 * Finds light bulbs on the local network by multicast discovery, lists them, and opens
 * MusicActivity for the one tapped. startSearch sends one search datagram and reads unicast
 * replies on a worker thread for 2000 ms, while a listener thread started in onResume reads
 * multicast traffic on port 1982 until onPause closes its socket. Both threads parse each packet
 * into a header-name-to-value map and hand it to the main thread, which adds it to devices unless
 * its Location is already listed. messageHandler is the main-thread hub that refreshes the
 * adapter, ends a search and toggles the empty-list view. The device list survives recreation
 * through the saved instance state, so a restored activity does not search again.
 */
package com.ralnetia.yeelightmusic

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Parcelable
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.ralnetia.yeelightmusic.Utils.YeelightUtils
import kotlinx.android.synthetic.main.activity_main.*
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.MulticastSocket

class MainActivity : AppCompatActivity() {

    /**
     * Socket of the search in progress; messageHandler closes it to break the worker's blocking
     * receive.
     */
    private var socket: DatagramSocket? = null
    private var searchThread: Thread? = null
    /**
     * Group socket of the listener thread, opened in onResume and closed in onPause.
     */
    private var listenerSocket: MulticastSocket? = null

    private var deviceList: ListView? = null
    private var adapter: DeviceAdapter? = null
    /**
     * Held from onCreate to onDestroy so that Wi-Fi delivers multicast packets to the app.
     */
    private var multicastLock: WifiManager.MulticastLock? = null
    private var emptyMessageLayout: LinearLayout? = null

    /**
     * Codes for messageHandler; only msgToast carries a payload, the text in obj.
     */
    private val msgDeviceFound = 1
    private val msgSearchEnd = 2
    private val msgSearchFinished = 3
    private val msgToast = 0

    /**
     * Cleared by onPause and set again inside each new listener thread.
     */
    private var listening = true

    /**
     * The system property can change where the search is sent, but the HOST text in searchRequest
     * stays fixed.
     */
    private val multicastAddress = System.getProperty("yeelight.discovery", "239.255.255.250")
    private val port = 1982
    /**
     * An SSDP-style M-SEARCH request with CRLF line endings, sent once per search to the multicast
     * address.
     */
    private val searchRequest = "M-SEARCH * HTTP/1.1\r\n" +
            "HOST:239.255.255.250:1982\r\n" +
            "MAN:\"ssdp:discover\"\r\n" +
            "ST:wifi_bulb\r\n"
    private var searching = true
    /**
     * One map per bulb, keyed by reply header names such as Location, model, name and bright. It
     * is changed only on the main thread, where DeviceAdapter reads it.
     */
    private var devices: MutableList<HashMap<String, String>> = ArrayList()

    // Handler receiving messages from the search and listener threads
    private val messageHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                msgDeviceFound -> adapter?.notifyDataSetChanged()
                msgToast -> Toast.makeText(this@MainActivity, msg.obj.toString(), Toast.LENGTH_SHORT).show()
                // Ends a search 2000 ms after it started, whatever the worker thread is doing at
                // that moment.
                msgSearchFinished -> {
                    searchThread?.interrupt()
                    // Interrupting does not wake a receive; closing its socket does
                    socket?.close()
                    adapter?.notifyDataSetChanged()
                    searching = false

                    // The empty-state view changes 200 ms later, while the list is switched at
                    // once.
                    if (devices.isEmpty()) {
                        emptyMessageLayout!!.postDelayed({ emptyMessageLayout!!.visibility = View.VISIBLE }, 200)
                        deviceList!!.visibility = View.GONE
                    } else {
                        emptyMessageLayout!!.postDelayed({ emptyMessageLayout!!.visibility = View.GONE }, 200)
                        deviceList!!.visibility = View.VISIBLE
                    }
                }
                msgSearchEnd -> adapter?.notifyDataSetChanged()
            }
            // Runs for every message code, so a toast or a found device also stops the refresh
            // spinner.
            swiperefresh.isRefreshing = false
        }
    }

    /**
     * Checks if the device list already contains a device with the same Location
     */
    private fun containsDevice(device: HashMap<String, String>): Boolean {
        // Compares by the Location value alone, so two replies from one bulb count once; two maps
        // that both lack Location also match, because null equals null.
        for (i in devices) {
            if (i["Location"] == device["Location"]) {
                return true
            }
        }
        return false
    }

    /**
     * Checks if the app has been granted the given permission
     * @return true if the app has permission, false otherwise
     */
    private fun hasPermission(permission: String) : Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Requests the given permission
     */
    private fun requestPermission(permission: String) {
        // The result comes back to onRequestPermissionsResult, which ignores it.
        ActivityCompat.requestPermissions(this@MainActivity, arrayOf(permission), 101)
    }

    /**
     * Starts a new search for bulbs
     */
    private fun startSearch() {
        // Resets the list and UI before the worker thread starts, so replies from an earlier
        // search do not mix with this one.
        swiperefresh.isRefreshing = true
        emptyMessageLayout!!.postDelayed({ emptyMessageLayout!!.visibility = View.GONE }, 200)
        devices.clear()
        adapter?.notifyDataSetChanged()
        searching = true

        // The worker exits by its own return, by an exception when the handler closes socket, or
        // by seeing searching false between two packets.
        searchThread = Thread(Runnable {
            try {
                // msgSearchFinished arrives on the main thread 2000 ms later, even if the request
                // can't be sent. It clears searching and closes the socket, which ends the loop's
                // receive call.
                messageHandler.sendEmptyMessageDelayed(msgSearchFinished, 2000)
                // Bound to a free local port; replies to the search come back to that port as
                // unicast.
                socket = DatagramSocket()
                val searchRequestData = searchRequest.toByteArray()
                val address = InetAddress.getByName(multicastAddress)
                val packet = DatagramPacket(searchRequestData, searchRequestData.size, address, port)
                socket!!.send(packet)

                while (searching) {
                    // A reply longer than 1024 bytes is cut to this size by receive.
                    val receivePacketData = ByteArray(1024)
                    val receivePacket = DatagramPacket(receivePacketData, receivePacketData.size)
                    socket!!.receive(receivePacket)

                    val packetData = receivePacket.data
                    val sb = StringBuffer()

                    // Carriage returns (0x0D) are dropped so the text splits on bare newlines;
                    // each byte becomes one char, so bytes are not decoded as multi-byte text.
                    for (i in 0 until receivePacket.length) {
                        if (packetData[i] != 0x0D.toByte()) {
                            sb.append(packetData[i].toChar())
                        }
                    }

                    // A reply without the checked substring ends the whole search thread after a
                    // toast; the delayed finish message still closes out the search.
                    if (!sb.contains("yeelight")) {
                        val errorMessage = messageHandler.obtainMessage(msgToast, "Yeelight message")
                        errorMessage.sendToTarget()
                        return@Runnable
                    }

                    // dropLastWhile removes the empty strings left by trailing newlines.
                    val lines = sb.toString().split("\n".toRegex()).dropLastWhile { it.isEmpty() }

                    val deviceData = HashMap<String, String>()

                    // Splits at the first colon only. The line "model: color" gives key "model"
                    // and value " color", with the leading space kept; lines without a colon, such
                    // as the status line, are skipped.
                    lines.forEach {
                        val index = it.indexOf(":")
                        if (index != -1) {
                            deviceData.put(it.substring(0, index), it.substring(index + 1))
                        }
                    }

                    // The list is changed on the main thread so the adapter never reads it while
                    // it is being changed.
                    runOnUiThread {
                        if (!containsDevice(deviceData)) {
                            devices.add(deviceData)
                        }
                        adapter?.notifyDataSetChanged()
                    }
                }
                // Reached only when searching is seen false between packets; a closed socket makes
                // receive throw, which goes to the catch instead.
                messageHandler.sendEmptyMessage(msgSearchEnd)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        })
        searchThread!!.start()
    }

    /**
     * Called when the activity is being created
     * @param savedInstanceState restore a state
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        YeelightUtils.setupActionBar(supportActionBar)
        /*
        * Init the SwiperRefreshLayout with the primary color
        * */
        swiperefresh.setColorSchemeColors(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))

        // Runtime permissions exist from API 23, the first level above LOLLIPOP_MR1; older
        // versions grant RECORD_AUDIO at install.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
                requestPermission(Manifest.permission.RECORD_AUDIO)
            }
        }

        val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        multicastLock = wifi.createMulticastLock("lock")
        multicastLock?.acquire()

        // Get the ListView component
        this.deviceList = findViewById(R.id.deviceList)

        // Create Adapter for the ListView and bind it
        val context = this
        // The inner adapter reads the devices field on each call, so it follows whichever list
        // that field holds.
        adapter = DeviceAdapter(context)
        deviceList!!.adapter = adapter

        /**
         * Called when a ListView item is clicked
         */
        deviceList!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            // With Wi-Fi off the list is emptied and nothing opens, so a stale row cannot lead to
            // a bulb that may be out of reach.
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                // If wifi is disabled clears the lists, updates the adapter and shows a snackbar
                if (!YeelightUtils.isWifiEnabled(context)) {
                    devices.clear()
                    adapter?.notifyDataSetChanged()
                    val snackbar = Snackbar
                            .make(findViewById(R.id.coordinatorLayout), R.string.snackbar_wifi, Snackbar.LENGTH_LONG)
                            .setAction(R.string.snackbar_action, WifiSettingsListener())
                    val snackbarView = snackbar.view
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        snackbarView.elevation = 0f
                    }
                    snackbarView.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
                    snackbarView.findViewById<TextView>(R.id.snackbar_text).setTextColor(ResourcesCompat.getColor(resources, R.color.colorSubtitle, null))
                    snackbar.show()

                    swiperefresh.isRefreshing = false
                    return
                }

                // Declares the device variable to get the data from the selected bulb
                val device = devices[position]

                // Intent to the MusicActivity from a ListView item click
                val intent = Intent(context, MusicActivity::class.java)

                // Gets the ip and port from the device data
                val address = device["Location"]?.split("//".toRegex())?.dropLastWhile{ it.isEmpty() }?.get(1)
                val ip = address?.split(":".toRegex())?.dropLastWhile{ it.isEmpty() }?.get(0)
                val port = address?.split(":".toRegex())?.dropLastWhile{ it.isEmpty() }?.get(1)

                // Gets brightness and model
                val brightness = device["bright"]
                // Values keep the space that follows the header colon, so model is trimmed before
                // use.
                val model = device["model"]?.trim()

                // Add extras to the Intent
                intent.putExtra("bulbinfo", device)
                // ip and port are passed as strings, and bulbinfo carries the whole header map.
                intent.putExtra("ip", ip)
                intent.putExtra("port", port)
                // brightness is passed as the raw header value, leading space included.
                intent.putExtra("brightness", brightness)
                intent.putExtra("model", model)

                // Starts the MusicActivity
                startActivity(intent)
            }
        }

        helpButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Creates the dialog with the title, message and shows it
                val builder = AlertDialog.Builder(this@MainActivity, R.style.AlertDialogTheme)
                builder.setMessage(R.string.warning_no_devices_found)
                        .setTitle(R.string.dialog_title_help)
                builder.setCancelable(true)

                // Creates the dialog
                val dialog = builder.create()
                // Shows the dialog
                dialog.show()
            }
        })

        /*
        * Init the messageEmptyList LinearLayout
        * */
        emptyMessageLayout = findViewById(R.id.messageEmptyList)

        /*
        * If the wifi is on, start the device search.
        * */
        if (YeelightUtils.isWifiEnabled(this)) {
            // A recreated activity gets its list from onRestoreInstanceState and does not search
            // again.
            if (savedInstanceState == null) {
                startSearch()
            }
        }

        /*
        * SwipeRefreshLayout click listener
        * */
        swiperefresh.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            // Same Wi-Fi check as in onResume and the item click; with Wi-Fi on, a pull starts a
            // fresh search.
            override fun onRefresh() {
                // If wifi is disabled clears the lists, updates the adapter and shows a snackbar
                if (!YeelightUtils.isWifiEnabled(this@MainActivity)) {
                    devices.clear()
                    adapter?.notifyDataSetChanged()

                    val snackbar = Snackbar
                            .make(findViewById(R.id.coordinatorLayout), R.string.snackbar_wifi, Snackbar.LENGTH_LONG)
                            .setAction(R.string.snackbar_action, WifiSettingsListener())
                    val snackbarView = snackbar.view
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        snackbarView.elevation = 0f
                    }
                    snackbarView.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
                    snackbarView.findViewById<TextView>(R.id.snackbar_text).setTextColor(ResourcesCompat.getColor(resources, R.color.colorSubtitle, null))
                    snackbar.show()

                    swiperefresh.isRefreshing = false
                    return
                }

                /*
                * Start a new search
                * */
                startSearch()
            }
        })
    }

    /**
     * Releases the multicast lock when the activity is destroyed
     */
    override fun onDestroy() {
        super.onDestroy()
        // Releases the lock acquired in onCreate.
        multicastLock?.release()
    }

    /**
     * Called when a permission request has been completed
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) { }

    /**
     * Called when the activity is resumed
     */
    override fun onResume() {
        super.onResume()

        // With Wi-Fi off no listener thread starts, so onPause has no socket to close beyond an
        // earlier one.
        if (!YeelightUtils.isWifiEnabled(this)) {

            // If wifi is disabled clears the lists, updates the adapter and shows a snackbar
            devices.clear()
            adapter?.notifyDataSetChanged()

            val snackbar = Snackbar
                    .make(findViewById(R.id.coordinatorLayout), R.string.snackbar_wifi, Snackbar.LENGTH_LONG)
                    .setAction(R.string.snackbar_action, WifiSettingsListener())
            val snackbarView = snackbar.view
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                snackbarView.elevation = 0f
            }
            snackbarView.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
            snackbarView.findViewById<TextView>(R.id.snackbar_text).setTextColor(ResourcesCompat.getColor(resources, R.color.colorSubtitle, null))
            snackbar.show()

            swiperefresh.isRefreshing = false
            return
        }

        // A new listener thread starts on every resume; it runs until onPause closes
        // listenerSocket, which makes receive throw and ends up in the catch.
        val listenerThread = Thread(Runnable {
            try {
                val address = InetAddress.getByName(multicastAddress)
                // Binding to the discovery port lets this socket receive traffic sent to the group
                // on that port.
                var socket: MulticastSocket = MulticastSocket(port)
                // Stored in the field so onPause can close the socket from the main thread.
                listenerSocket = socket
                // In java.net, true asks that the socket's own multicast sends not be looped back
                // to it.
                socket.loopbackMode = true
                socket.joinGroup(address)
                // Set here, after the socket exists, so a resume that follows a pause starts
                // listening again.
                listening = true

                while (listening) {
                    val receivePacketData = ByteArray(1024)
                    val receivePacket = DatagramPacket(receivePacketData, receivePacketData.size)
                    socket.receive(receivePacket)

                    val packetData = receivePacket.data
                    val sb = StringBuffer()

                    for (i in 0 until receivePacket.length) {
                        if (packetData[i] != 0x0D.toByte()) {
                            sb.append(packetData[i].toChar())
                        }
                    }

                    // A packet without "yeelight", such as another phone's search request, is
                    // skipped.
                    if (!sb.contains("yeelight")) {
                        continue
                    }

                    val lines = sb.toString().split("\n".toRegex()).dropLastWhile { it.isEmpty() }

                    val deviceData = HashMap<String, String>()

                    lines.forEach {
                        val index = it.indexOf(":")
                        if (index != -1) {
                            deviceData.put(it.substring(0, index), it.substring(index + 1))
                        }
                    }

                    // The add runs on the main thread, and msgDeviceFound then tells the adapter
                    // to redraw and stops the spinner.
                    runOnUiThread {
                        if (!containsDevice(deviceData)) {
                            devices.add(deviceData)
                        }
                    }

                    messageHandler.sendEmptyMessage(msgDeviceFound)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
        listenerThread.start()
    }

    override fun onPause() {
        super.onPause()
        // Closing the socket ends the listener thread's receive, and with it the thread.
        listening = false
        listenerSocket?.close()
    }

    /**
     * Restores the device list from the saved state
     * @param savedInstanceState restore/get the state
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        // Replaces the list object itself; the adapter reads the devices field and so shows the
        // restored entries.
        devices = savedInstanceState?.getSerializable("deviceList") as ArrayList<HashMap<String, String>>

        adapter?.notifyDataSetChanged()
        deviceList?.adapter = adapter

        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Creates the menu
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Gives you the selected options
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The donations entry has no action of its own
            R.id.donations -> { }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Saves the state
     * @param outState a bundle
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Stores the list under the key that onRestoreInstanceState reads back.
        outState?.putParcelableArrayList("deviceList", devices as ArrayList<out Parcelable>)
    }

    /**
     * WifiSettingsListener click listener
     */
    inner class WifiSettingsListener : View.OnClickListener {
        override fun onClick(v: View) {
            // Opens the system Wi-Fi settings from the snackbar action.
            YeelightUtils.openWifiSettings(applicationContext)
        }
    }

    /**
     * ListView adapter
     */
    inner class DeviceAdapter(context: Context) : BaseAdapter() {

        private val inflater: LayoutInflater
        /**
         * The platform's two-line row: text1 shows the name, text2 shows the model.
         */
        private val itemLayout = android.R.layout.simple_list_item_2

        init {
            inflater = LayoutInflater.from(context)
        }

        override fun getCount(): Int {
            return devices.size
        }

        override fun getItem(pos: Int): Any {
            return devices[pos]
        }

        override fun getItemId(pos: Int): Long {
            return 0
        }

        @SuppressLint("SetTextI18n")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are reused, so each field is set again on every call.
            var view = convertView ?: inflater.inflate(itemLayout, parent, false)
            val device = getItem(position) as HashMap<String, String>

            val textName = view.findViewById<TextView>(android.R.id.text1)
            val nameExtra = device["name"].toString()

            // With a blank name field the row shows the host part of Location: the prefix is
            // removed and the text before the first colon is trimmed.
            if (nameExtra.trim() == "") {
                textName.text = device["Location"].toString().replace("yeelight://", "").substringBefore(':').trim()
            } else {
                // The name value is treated as Base64 of UTF-8 text and decoded before display.
                val data = Base64.decode(nameExtra.trim(), Base64.DEFAULT)
                val name = String(data, Charsets.UTF_8)
                textName.text = name
            }

            val textModel = view.findViewById<TextView>(android.R.id.text2)
            textModel.setTextColor(ResourcesCompat.getColor(resources, R.color.colorSubtitle, null))

            // Known model codes map to display names; any other code shows an empty subtitle.
            when (device["model"].toString().trim()) {
                "bslamp" -> textModel.text = "Bedside Lamp"
                "stripe" -> textModel.text = "Lightstrip (Color)"
                "mono" -> textModel.text = "LED Bulb (White)"
                "color" -> textModel.text = "LED Bulb (Color)"
                "ceiling" -> textModel.text = "Ceiling Light"
                else -> textModel.text = ""
            }
            return view
        }
    }
}
