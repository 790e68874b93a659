package co.uk.pellaren.smartconfig.profile

import android.content.Context
import android.util.Log

/**
 * Maps a device type label and firmware version (2023 = 20.23) to a device profile,
 * shipped as an asset or downloaded: profiles/<name>_v<n>.json.
 *
 * The profiles are keyed by the product each type code belongs to.
 */
object ProfileMatcher {

    private const val TAG = "ProfileMatcher"
    private const val ASSET_DIR = "profiles"

    /** file name pattern, e.g. xDI20_v600.json */
    private val FILE_NAME = Regex("""^(.+)_v(\d+)\.json$""")

    /**
     * Device type codes per product, compared against the characters after the leading class letter.
     */
    private val products: List<Pair<List<String>, String>> = listOf(
        // CRxx
        listOf("CR1")                  to "xCR1",
        listOf("CR10")                 to "xCR10",
        listOf("CR11")                 to "xCR11",
        listOf("CR12")                 to "xCR12",
        listOf("CR13")                 to "xCR13",
        listOf("CR14")                 to "xCR14",
        listOf("CR15")                 to "xCR15",
        listOf("CR03")                 to "xCR03",
        listOf("CR0", "CR04", "CR02")  to "xCR0",
        // DR / ER
        listOf("DR0", "DR04")          to "xDR04",
        listOf("DR2", "DR20")          to "xDR20",
        listOf("ER14")                 to "xER14",
        listOf("ER1", "ER10", "ER15")  to "xER1",
        // CR8x
        listOf("CR8", "CR82")          to "xCR82",
        listOf("CR81")                 to "xCR81",
        listOf("CR83")                 to "xCR83",
        listOf("CR86")                 to "xCR86",
        // other
        listOf("VR2", "VR20", "VR22")  to "xVR2",
        listOf("MR2", "MR25")          to "xMR2",
        listOf("DI2", "DI20")          to "xDI20",
        listOf("DI21")                 to "xDI21",
    )

    /** Available versions per product, from bundled assets and downloaded files. */
    @Volatile private var versions: Map<String, List<Int>>? = null

    private fun versions(context: Context): Map<String, List<Int>> {
        versions?.let { return it }
        synchronized(this) {
            versions?.let { return it }
            // Built-in and downloaded names are merged. Names that do not fit the <name>_v<n>.json
            // pattern are dropped.
            val names = (context.assets.list(ASSET_DIR)?.toList() ?: emptyList()) +
                (ProfileLoader.downloadDir(context).list()?.toList() ?: emptyList())
            // distinct() collapses a version present both as an asset and as a download. Each list
            // is sorted ascending because match() relies on last() being the highest version.
            val found = names
                .mapNotNull { FILE_NAME.matchEntire(it)?.let { m -> m.groupValues[1] to m.groupValues[2].toInt() } }
                .distinct()
                .groupBy({ it.first }, { it.second })
                .mapValues { (_, vs) -> vs.sorted() }
            versions = found
            return found
        }
    }

    fun availableVersions(context: Context): Map<String, List<Int>> = versions(context)

    /** Every product name in the type table. */
    fun knownProducts(): Set<String> = products.map { it.second }.toSet()

    /** Profile files present in /profiles (built-in) or the download dir. */
    data class FileInfo(val name: String, val downloaded: Boolean, val modified: Long?)

    /**
     * A missing download directory makes listFiles() return null, which gives an empty list.
     */
    fun listFiles(context: Context): List<FileInfo> {
        val builtIn = (context.assets.list(ASSET_DIR) ?: emptyArray())
            .map { FileInfo(it, downloaded = false, modified = null) }
        val downloaded = ProfileLoader.downloadDir(context).listFiles()
            ?.map { FileInfo(it.name, downloaded = true, modified = it.lastModified()) }
            ?: emptyList()
        // downloaded versions shadow built-in ones with the same name
        val downloadedNames = downloaded.map { it.name }.toSet()
        // Results sort by product, then by numeric version, so v90 comes before v600; a plain
        // string sort would reverse them.
        return (builtIn.filterNot { it.name in downloadedNames } + downloaded)
            .filter { FILE_NAME.matches(it.name) }
            .sortedWith(compareBy({ FILE_NAME.matchEntire(it.name)!!.groupValues[1] },
                                  { FILE_NAME.matchEntire(it.name)!!.groupValues[2].toInt() }))
    }

    /**
     * Call this after files are added or removed so the next lookup rescans assets and downloads.
     */
    fun invalidate() { versions = null }

    /** Type code characters used for product lookup: type "xDI20 GPRS" -> "DI20", "xDI2 GPRS" -> "DI2". */
    fun typeKey(deviceType: String): String = deviceType.drop(1).take(4).trim()

    fun match(context: Context, deviceType: String, firmware: Int?): ProfileMatch {
        val key = typeKey(deviceType)
        // Codes are compared with exact equality, so the key CR10 maps to xCR10 and never to xCR1.
        val product = products.firstOrNull { key in it.first }?.second
            ?: return ProfileMatch(MatchStatus.NOT_RECOGNISED, deviceType, firmware)
        val available = versions(context)[product]?.takeIf { it.isNotEmpty() }
            ?: return ProfileMatch(MatchStatus.FILE_MISSING, deviceType, firmware,
                fileName = "${product}_v*.json", profileName = null)

        // With available [500, 600, 700]: firmware 600 -> EXACT 600, 550 -> DEVICE_OLDER 600, 800
        // -> DEVICE_NEWER 700, null -> VERSION_UNKNOWN 700.
        val (status, version) = when {
            firmware == null -> MatchStatus.VERSION_UNKNOWN to available.last()
            firmware in available -> MatchStatus.EXACT to firmware
            // next higher version
            available.any { it > firmware } ->
                MatchStatus.DEVICE_OLDER to available.first { it > firmware }
            // device newer than every known profile: best effort -> highest version
            else -> MatchStatus.DEVICE_NEWER to available.last()
        }
        // The profile name has no extension, e.g. xDI20_v600; the file name adds .json.
        val name = "${product}_v$version"
        Log.d(TAG, "type=$deviceType key=$key fw=$firmware -> $name ($status)")
        return ProfileMatch(status, deviceType, firmware,
            fileName = "$name.json", profileName = name, profileVersion = version)
    }
}
