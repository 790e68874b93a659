package co.uk.pellaren.smartconfig.profile

import android.content.Context
import com.google.gson.GsonBuilder
import java.io.File

/** Loads a profile `.json` from the download directory or from assets. */
object ProfileLoader {
    private val gson = GsonBuilder().setPrettyPrinting().create()

    /** Where downloaded profile files live. */
    fun downloadDir(context: Context): File = File(context.filesDir, "profiles")

    /**
     * Loads a profile JSON by name. A user-downloaded copy in [downloadDir] takes precedence over
     * the bundled asset of the same name.
     */
    fun load(context: Context, fileName: String): DeviceProfile {
        val local = File(downloadDir(context), fileName)
        // Only a regular file overrides the asset; otherwise the bundled asset is opened.
        val input = if (local.isFile) local.inputStream() else context.assets.open("profiles/$fileName")
        // The reader is closed after parsing. Null groups and points are then stripped, so callers
        // see no null entries.
        return input.bufferedReader().use { gson.fromJson(it, DeviceProfile::class.java) }.sanitized()
    }

    /** Serialises a profile as pretty-printed JSON. */
    fun toJson(profile: DeviceProfile): String = gson.toJson(profile)
}
