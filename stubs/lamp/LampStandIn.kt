// Stand-in for the colour lamps on the local network (devices, not rebuilt here). It speaks the
// lamp side of the protocol as the app's code speaks it: the UDP search on port 1982 and one TCP
// control port per lamp, with music mode connecting back to the phone. Every answer comes from the
// lamp's state. Run: LampStandIn [--host ADDR] NAME,MODEL,BRIGHTNESS,PORT ... (an empty NAME is allowed)
package lamp

import java.io.BufferedReader
import java.io.Closeable
import java.io.InputStreamReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64

class Lamp(val name: String, val model: String, @Volatile var bright: Int, val port: Int) {
    @Volatile var power = "off"
    @Volatile var rgb = 16777215
    @Volatile var musicOn = false
    @Volatile var clients = 0
    val log: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
}

class LampStandIn(private val host: String, val lamps: List<Lamp>) : Closeable {
    private val search = DatagramSocket(null)
    private val servers = lamps.map { ServerSocket(it.port, 50, InetAddress.getByName(host)) }
    private val sockets = ArrayList<Closeable>()

    init {
        search.reuseAddress = true
        // The socket is bound to the one host address without joining a multicast group, and it
        // only answers searches; real lamps also announce themselves unasked with NOTIFY messages.
        search.bind(InetSocketAddress(host, 1982))
        thread { answerSearches() }
        lamps.forEachIndexed { i, lamp -> thread { acceptControl(lamp, servers[i]) } }
    }

    private fun thread(body: () -> Unit) = Thread { try { body() } catch (e: Exception) { } }.apply { isDaemon = true; start() }

    private fun answerSearches() {
        while (true) {
            val packet = DatagramPacket(ByteArray(1024), 1024)
            search.receive(packet)
            if (!String(packet.data, 0, packet.length).contains("M-SEARCH")) continue
            // The reply carries only these fields; a real lamp's reply also lists others, such as
            // its supported methods and firmware version.
            lamps.forEachIndexed { i, lamp ->
                val reply = "HTTP/1.1 200 OK\r\n" +
                        "Location: yeelight://$host:${lamp.port}\r\n" +
                        "id: 0x%016x\r\n".format(i + 1) +
                        "model: ${lamp.model}\r\n" +
                        "power: ${lamp.power}\r\n" +
                        "bright: ${lamp.bright}\r\n" +
                        "rgb: ${lamp.rgb}\r\n" +
                        "name: ${Base64.getEncoder().encodeToString(lamp.name.toByteArray())}\r\n"
                search.send(DatagramPacket(reply.toByteArray(), reply.length, packet.socketAddress))
            }
        }
    }

    private fun acceptControl(lamp: Lamp, server: ServerSocket) {
        while (true) {
            val client = server.accept()
            synchronized(sockets) { sockets.add(client) }
            lamp.clients++
            thread {
                val out = client.getOutputStream()
                readLines(client) { line ->
                    println("${lamp.port} <- $line")
                    lamp.log.add(line)
                    val id = Regex("\"id\":(\\d+)").find(line)?.groupValues?.get(1) ?: "0"
                    // Only the result goes back; a real lamp also pushes a props notification with
                    // the changed values to its connected clients.
                    val reply = if (apply(lamp, line)) "{\"id\":$id,\"result\":[\"ok\"]}\r\n"
                    else "{\"id\":$id,\"error\":{\"code\":-1,\"message\":\"unsupported method\"}}\r\n"
                    out.write(reply.toByteArray())
                    out.flush()
                }
                lamp.clients--
            }
        }
    }

    private fun readLines(socket: Socket, each: (String) -> Unit) {
        val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
        while (true) each(reader.readLine() ?: break)
    }

    /** Applies one command line to the lamp's state; false for a method it does not know. */
    private fun apply(lamp: Lamp, line: String): Boolean {
        val method = Regex("\"method\":\"(\\w+)\"").find(line)?.groupValues?.get(1)
        val params = Regex("\"params\":\\[(.*)]").find(line)?.groupValues?.get(1)
            ?.split(",")?.map { it.trim().trim('"') } ?: emptyList()
        // Values are stored as they come; a real lamp answers out-of-range values, such as a
        // brightness above 100, with an error.
        when (method) {
            "set_power" -> lamp.power = params[0]
            "set_bright" -> lamp.bright = params[0].toInt()
            "set_rgb" -> lamp.rgb = params[0].toInt()
            "set_music" -> if (params[0] == "1") thread { musicMode(lamp, params[1], params[2].toInt()) }
            else -> return false
        }
        return true
    }

    // Music mode: the lamp connects to the phone and takes commands from it, without answering
    private fun musicMode(lamp: Lamp, ip: String, port: Int) {
        // The phone may open its server just after it sends set_music: keep trying for two seconds
        val socket = (1..20).firstNotNullOfOrNull {
            runCatching { Socket(ip, port) }.onFailure { Thread.sleep(100) }.getOrNull()
        } ?: return
        synchronized(sockets) { sockets.add(socket) }
        lamp.musicOn = true
        try {
            readLines(socket) { line ->
                println("${lamp.port} music <- $line")
                lamp.log.add(line)
                apply(lamp, line)
            }
        } finally {
            lamp.musicOn = false
        }
    }

    override fun close() {
        search.close()
        servers.forEach { it.close() }
        synchronized(sockets) { sockets.forEach { it.close() } }
    }

    companion object {
        fun parse(spec: String): Lamp {
            val (name, model, bright, port) = spec.split(",")
            return Lamp(name, model, bright.toInt(), port.toInt())
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val host = if (args.firstOrNull() == "--host") args[1] else "127.0.0.1"
            val lamps = args.drop(if (args.firstOrNull() == "--host") 2 else 0).map { parse(it) }
            LampStandIn(host, lamps)
            lamps.forEach { println("lamp \"${it.name}\" (${it.model}) on $host:${it.port}") }
            Thread.sleep(Long.MAX_VALUE)
        }
    }
}
