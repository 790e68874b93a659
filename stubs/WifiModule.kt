// Stand-in for the Wi-Fi module (a device: not rebuilt) with its controller behind it: an HTTP server and a TCP
// bridge on 127.0.0.1 doing what WifiDeviceManager calls, and its hotspot for the phone's radio (WifiRadio).
//  - Every request carries X-SC-Security-Key; a wrong or missing key gets 401. The module holds the key the app is
//    built with; the bridge's first line is that key (answered `OK`, else `DENIED` and closed).
//  - GET /status: the WifiStatus fields. POST / (ssid, password): the module joins that router if it is one of
//    [routers] with that password (STATUS_CONNECTED, ssid), else STATUS_ERROR_SSID / STATUS_ERROR_AUTH.
//  - POST /config (mode "generic" = MQTT or "thingsboard", host/port/TLS/user/password/token/topic prefix): stored;
//    the cloud channel of that mode connects once the router is connected and the settings are complete.
//  - POST /flex cmd -> seq (202; 409 while a command is running); GET /flex -> seq, state (pending/done/failed),
//    reply: the controller's answer to the command. The bridge passes text both ways to the same controller.
//  - POST /restart: the module is away for a moment, then boots with what it stored (router, cloud).
// [attach] starts one for the start runner and points the app's module-address setting at it.
package stubs

import co.uk.pellaren.smartconfig.settings.AppSettings
import co.uk.pellaren.smartconfig.wifi.WifiDeviceManager
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.robolectric.RuntimeEnvironment
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class WifiModule(
    val controller: Controller,
    suffix: String = "A1B2C3",
    /** Whether the firmware offers the TCP bridge. */
    private val bridge: Boolean = true,
) : WifiRadio.Hotspot, Closeable {
    override val ssid = "Pellaren_xCR1_$suffix"
    override val passphrase = "iOT_$suffix"

    /** Routers the module can reach: SSID -> password. */
    val routers = mutableMapOf("Office" to "office-pass-42")

    /** Every request: "METHOD /path body". */
    val requests = mutableListOf<String>()

    private val key = WifiDeviceManager::class.java.getDeclaredField("SECURITY_KEY").apply { isAccessible = true }.get(null) as String
    private val timer = Executors.newScheduledThreadPool(2) { r -> Thread(r, "wifi-module").apply { isDaemon = true } }
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val bridgeServer = ServerSocket(0, 4, InetAddress.getLoopbackAddress())
    @Volatile private var bridgeClient: Socket? = null

    // What the module stores, and what it reports now.
    private var joinSsid: String? = null
    private var joinPassword = ""
    private var status = "STATUS_IDLE"
    private var message: String? = "No router configured"
    private val cloud = mutableMapOf<String, String>()
    private var cloudConnected = false
    private var bootedAt = System.currentTimeMillis()
    @Volatile private var awayUntil = 0L

    // /flex
    private var seq = 0L
    private var flexState = "idle"
    private var flexReply = ""

    /** The address the app's setting names: HTTP host:port (the bridge port comes from /status). */
    val address get() = "127.0.0.1:${http.address.port}"

    init {
        http.executor = timer
        http.createContext("/") { ex -> synchronized(this) { handle(ex) } }
        http.start()
        Thread({ acceptBridge() }, "wifi-module-bridge").apply { isDaemon = true }.start()
    }

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val path = ex.requestURI.path
        requests += "${ex.requestMethod} $path $body"
        val form = body.split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val (code, text) = when {
            System.currentTimeMillis() < awayUntil -> 503 to "restarting"
            ex.requestHeaders.getFirst("X-SC-Security-Key") != key -> 401 to "bad key"
            ex.requestMethod == "GET" && path == "/status" -> 200 to Gson().toJson(status())
            ex.requestMethod == "POST" && path == "/" -> joinRouter(form)
            ex.requestMethod == "POST" && path == "/config" -> configure(form)
            ex.requestMethod == "POST" && path == "/restart" -> restart()
            ex.requestMethod == "POST" && path == "/flex" -> issue(form["cmd"])
            ex.requestMethod == "GET" && path == "/flex" -> 200 to Gson().toJson(mapOf("seq" to seq, "state" to flexState, "reply" to flexReply))
            else -> 404 to "not found"
        }
        val out = text.toByteArray()
        ex.sendResponseHeaders(code, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun status(): Map<String, Any?> {
        val mode = cloud["mode"]
        return mapOf(
            "status" to status, "message" to message, "rssi" to if (status in ROUTER_UP) -58 else null,
            "provisioned" to (mode != null), "deviceName" to ssid, "ssid" to joinSsid, "mode" to mode,
            "tb_connected" to (mode == "thingsboard" && cloudConnected), "mqtt_connected" to (mode == "generic" && cloudConnected),
            "topicPrefix" to cloud["topicPrefix"], "mqttDeviceId" to ssid.lowercase(),
            "mqttTopicBase" to cloud["topicPrefix"]?.let { "$it/${ssid.lowercase()}" },
            "mqttHost" to cloud["mqttHost"], "mqttPort" to cloud["mqttPort"]?.toInt(), "mqttTls" to (cloud["mqttTls"] == "true"),
            "mqttUser" to cloud["mqttUser"], "mqttHasPassword" to !cloud["mqttPassword"].isNullOrEmpty(),
            "tbHost" to cloud["tbHost"], "tbPort" to cloud["tbPort"]?.toInt(), "tbHasAccessToken" to !cloud["tbAccessToken"].isNullOrEmpty(),
            "tbTls" to (cloud["tbTls"] == "true"), "tbPellarenTls" to (cloud["tbPellarenTls"] == "true"),
            "tbTlsActive" to (mode == "thingsboard" && cloudConnected && (cloud["tbTls"] == "true" || cloud["tbPellarenTls"] == "true")),
            "uptimeSeconds" to (System.currentTimeMillis() - bootedAt) / 1000,
            "bridge" to bridge, "bridgePort" to if (bridge) bridgeServer.localPort else null,
            "bridgeClient" to (bridgeClient != null), "bridgePaused" to false,
        )
    }

    private fun joinRouter(form: Map<String, String>): Pair<Int, String> {
        val ssid = form["ssid"].orEmpty()
        if (ssid.isEmpty()) return 400 to "SSID missing"
        joinSsid = ssid
        joinPassword = form["password"].orEmpty()
        connectRouter()
        return 200 to "OK"
    }

    /** The radio leaves the router it had and joins the stored one, which takes a moment. */
    private fun connectRouter() {
        status = "STATUS_CONNECTING"
        message = "Connecting to $joinSsid"
        cloudConnected = false
        val ssid = joinSsid
        timer.schedule({
            synchronized(this) {
                if (ssid != joinSsid) return@synchronized
                when (routers[ssid]) {
                    null -> { status = "STATUS_ERROR_SSID"; message = "Network $ssid not found" }
                    joinPassword -> { status = "STATUS_CONNECTED"; message = "Connected to $ssid"; connectCloud() }
                    else -> { status = "STATUS_ERROR_AUTH"; message = "Wrong password for $ssid" }
                }
            }
        }, 500, TimeUnit.MILLISECONDS)
    }

    private fun configure(form: Map<String, String>): Pair<Int, String> {
        val mqtt = when (form["mode"]) {
            "generic" -> true
            "thingsboard" -> false
            else -> return 400 to "Unknown mode"
        }
        val prefix = if (mqtt) "mqtt" else "tb"
        if (form["${prefix}Host"].isNullOrBlank()) return 400 to "Host missing"
        if (form["${prefix}Port"]?.toIntOrNull() !in 1..65535) return 400 to "Port missing"
        if (!mqtt && form["tbAccessToken"].isNullOrEmpty() && cloud["tbAccessToken"].isNullOrEmpty()) return 400 to "Access token missing"
        // An absent password or token keeps the stored one.
        cloud.putAll(form)
        cloudConnected = false
        connectCloud()
        return 200 to "OK"
    }

    /** The cloud channel connects a moment later when the router is up; the module tells why not otherwise. */
    private fun connectCloud() {
        if (cloud["mode"] == null) return
        if (status !in ROUTER_UP) {
            message = "No router connection"
            return
        }
        timer.schedule({
            synchronized(this) {
                if (status in ROUTER_UP && !cloudConnected) {
                    cloudConnected = true
                    status = "STATUS_READY"
                    message = null
                }
            }
        }, 300, TimeUnit.MILLISECONDS)
    }

    private fun restart(): Pair<Int, String> {
        timer.schedule({
            synchronized(this) {
                awayUntil = System.currentTimeMillis() + 1000
                bridgeClient?.close()
                bootedAt = awayUntil
                status = "STATUS_IDLE"
                message = "No router configured"
                cloudConnected = false
                flexState = "idle"
                if (joinSsid != null) connectRouter()
            }
        }, 100, TimeUnit.MILLISECONDS)
        return 200 to "OK"
    }

    private fun issue(cmd: String?): Pair<Int, String> {
        if (cmd.isNullOrEmpty()) return 400 to "cmd missing"
        if (flexState == "pending") return 409 to "busy"
        val mine = ++seq
        flexState = "pending"
        flexReply = ""
        // The command goes out on the module's UART; the controller answers at once, or the module gives up.
        val replies = controller.receive(cmd)
        timer.schedule({
            synchronized(this) {
                if (seq == mine && flexState == "pending") {
                    flexState = if (replies.isEmpty()) "failed" else "done"
                    flexReply = replies.joinToString("")
                }
            }
        }, if (replies.isEmpty()) 1000 else 30, TimeUnit.MILLISECONDS)
        return 202 to Gson().toJson(mapOf("seq" to mine, "state" to "pending"))
    }

    private fun acceptBridge() {
        while (!bridgeServer.isClosed) {
            val client = try { bridgeServer.accept() } catch (_: Exception) { return }
            Thread({ serveBridge(client) }, "wifi-module-bridge-client").apply { isDaemon = true }.start()
        }
    }

    private fun serveBridge(client: Socket) = client.use {
        val input = client.getInputStream()
        val out = client.getOutputStream()
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return
            if (c == '\n'.code) break
            line.append(c.toChar())
        }
        if (!bridge || System.currentTimeMillis() < awayUntil || line.toString().trim() != key) {
            out.write("DENIED\n".toByteArray())
            return
        }
        out.write("OK\n".toByteArray())
        bridgeClient?.close()
        bridgeClient = client
        val buf = ByteArray(256)
        try {
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                for (reply in controller.receive(String(buf, 0, n, Charsets.ISO_8859_1))) out.write(reply.toByteArray(Charsets.ISO_8859_1))
                out.flush()
            }
        } catch (_: Exception) {
        } finally {
            if (bridgeClient === client) bridgeClient = null
        }
    }

    /** Switches the module off. */
    override fun close() {
        WifiRadio.outOfRange(this)
        http.stop(0)
        bridgeServer.close()
        bridgeClient?.close()
        timer.shutdownNow()
    }

    companion object {
        private val ROUTER_UP = setOf("STATUS_CONNECTED", "STATUS_READY")

        /**
         * Powers on a module with the xDI20 controller behind it, brings its hotspot in range of the phone and
         * points the app's module-address setting at it (as a tester does before starting the app).
         */
        fun attach(controller: Controller = BleControllers.controller(BleControllers.DI20), bridge: Boolean = true): WifiModule =
            WifiModule(controller, bridge = bridge).also { module ->
                WifiRadio.inRange(module)
                AppSettings.setWifiModuleAddress(RuntimeEnvironment.getApplication(), module.address)
            }
    }
}
