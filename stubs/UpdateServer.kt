// Stand-in for the maker's update server (a host): a real HTTP server on 127.0.0.1 serving files from a directory,
// in the layout UpdateChecker reads: `app-version.txt`, `profiles/index.txt` (the names of the profile files it holds,
// one a line) and `profiles/<name>`; anything else is 404. `attach` points the app's update-server setting at it
// and gives the phone's network internet access (Robolectric's has none), as a phone online would.
// The start runner attaches it with `-Dupdates=on`: app version 1.01, the shipped profiles, and xDI20_v420.json
// (the shipped xDI20_v410.json as version 420), which the app does not have yet.
package stubs

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import co.uk.pellaren.smartconfig.settings.AppSettings
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files

class UpdateServer(appVersion: String, profiles: Map<String, String>) : AutoCloseable {
    val dir: File = Files.createTempDirectory("update-server").toFile()
    /** Every path asked for, in order. */
    val requests = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val address get() = "http://127.0.0.1:${server.address.port}"

    init {
        File(dir, "app-version.txt").writeText(appVersion + "\n")
        File(dir, "profiles").mkdirs()
        profiles.forEach { (name, body) -> put(name, body) }
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            synchronized(requests) { requests += path }
            val file = File(dir, path.removePrefix("/")).canonicalFile
            val body = if (ex.requestMethod == "GET" && file.isFile && file.startsWith(dir.canonicalFile)) file.readBytes() else null
            ex.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { b -> ex.responseBody.use { it.write(b) } }
            ex.close()
        }
        server.start()
    }

    /** Publishes a profile file and lists it in the index. */
    fun put(name: String, body: String) {
        File(dir, "profiles/$name").writeText(body)
        File(dir, "profiles/index.txt").writeText(
            File(dir, "profiles").list()!!.filter { it.endsWith(".json") }.sorted().joinToString("\n") + "\n")
    }

    override fun close() = server.stop(0)

    /** Points the app at this server and puts the phone online. */
    fun attachTo(app: Application) {
        AppSettings.setUpdateServer(app, address)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    companion object {
        /** The server as the start runner has it: app 1.01, the shipped profiles and xDI20_v420.json; attached. */
        fun attach(app: Application): UpdateServer {
            val shipped = app.assets.list("profiles")!!.associateWith { n -> app.assets.open("profiles/$n").use { String(it.readBytes()) } }
            val v420 = shipped.getValue("xDI20_v410.json").replaceFirst("\"version\": \"410\"", "\"version\": \"420\"")
            return UpdateServer("1.01", shipped + ("xDI20_v420.json" to v420)).also { it.attachTo(app) }
        }
    }
}
