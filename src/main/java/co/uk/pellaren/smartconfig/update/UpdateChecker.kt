package co.uk.pellaren.smartconfig.update

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import co.uk.pellaren.smartconfig.profile.ProfileLoader
import co.uk.pellaren.smartconfig.profile.ProfileMatcher
import co.uk.pellaren.smartconfig.settings.AppSettings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Update server client: the current app version and the device profile files.
 *
 * The server holds, under the address in [AppSettings.updateServer] (the maker's website by default):
 *  - `app-version.txt` — the app version on offer, e.g. `1.01`
 *  - `profiles/index.txt` — one profile file name per line, e.g. `xDI20_v600.json`
 *  - `profiles/<name>` — the profile files themselves
 *
 * All calls block; run them off the main thread.
 */
object UpdateChecker {

    private const val TIMEOUT_MS = 8000
    private const val TAG = "UpdateChecker"

    /** file name pattern, e.g. xDI20_v600.json */
    private val FILE_NAME = Regex("""^(.+)_v(\d+)\.json$""")

    /** True when the active network offers internet access. */
    fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** App version offered by the server; null = server not reachable. */
    fun serverAppVersion(context: Context): String? =
        fetchText("${AppSettings.updateServer(context)}/app-version.txt")?.trim()?.ifEmpty { null }

    /** Compares dotted versions part by part as numbers: "1.10" is newer than "1.9". */
    fun isNewer(candidate: String, installed: String): Boolean {
        val a = candidate.trim().split('.').map { it.toIntOrNull() ?: 0 }
        val b = installed.trim().split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    /**
     * Downloads the profile files listed on the server that the app has neither as an asset nor as a
     * download, for the products in the type table, into [ProfileLoader.downloadDir].
     * Returns the names downloaded (empty = up to date); null = server not reachable.
     */
    fun syncProfiles(context: Context): List<String>? {
        val base = AppSettings.updateServer(context)
        val index = fetchText("$base/profiles/index.txt") ?: return null
        val known = ProfileMatcher.knownProducts()
        val have = ProfileMatcher.availableVersions(context)
        val missing = index.lines()
            .map { it.trim() }
            .filter { name ->
                val m = FILE_NAME.matchEntire(name) ?: return@filter false
                val product = m.groupValues[1]
                val version = m.groupValues[2].toInt()
                product in known && have[product]?.contains(version) != true
            }
            .distinct()
        val dir = ProfileLoader.downloadDir(context)
        dir.mkdirs()
        val downloaded = missing.filter { name ->
            val body = fetchText("$base/profiles/$name") ?: return@filter false
            // Written under a temporary name first, so a broken download never shows as a profile.
            val tmp = File(dir, "$name.part")
            tmp.writeText(body, Charsets.UTF_8)
            tmp.renameTo(File(dir, name)).also { if (!it) tmp.delete() }
        }
        if (downloaded.isNotEmpty()) ProfileMatcher.invalidate()
        Log.d(TAG, "profiles on server: ${missing.size} missing, ${downloaded.size} downloaded")
        return downloaded
    }

    /** GET a text file; null = no answer or not HTTP 200. */
    private fun fetchText(url: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
            }
            if (conn.responseCode != 200) null
            else conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } catch (e: Exception) {
            Log.d(TAG, "GET $url failed: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }
}
