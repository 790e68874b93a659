/*
 * Keeps each backup as two Gson-serialised files in app storage: <id>.json for the profile and
 * <id>.meta.json for its metadata. list reads only the metadata files, drops any that fail to
 * parse, and sorts them by createdAt. exportFile copies the profile JSON into the cache under a
 * cleaned-up name.
 */
package co.uk.pellaren.smartconfig.backup

import android.content.Context
import co.uk.pellaren.smartconfig.profile.DeviceProfile
import com.google.gson.Gson
import java.io.File
import java.io.IOException

/**
 * Local backup library: profiles saved in app storage and exportable as JSON.
 */
class BackupStore(private val context: Context) {
    private val gson = Gson()

    private val dir: File = File(context.filesDir, "backups").apply { mkdirs() }

    /** All saved backups, newest first. */
    fun list(): List<BackupMeta> =
        dir.listFiles { f -> f.name.endsWith(".meta.json") }
            ?.mapNotNull { file -> runCatching { gson.fromJson(file.readText(), BackupMeta::class.java) }.getOrNull() }
            ?.sortedByDescending { it.createdAt }
            ?: emptyList()

    fun save(meta: BackupMeta, profileJson: String) {
        File(dir, "${meta.id}.json").writeText(profileJson)
        // Metadata is written last, so a profile file left without metadata never appears in list.
        File(dir, "${meta.id}.meta.json").writeText(gson.toJson(meta))
    }

    @Throws(IOException::class)
    fun loadProfile(id: String): DeviceProfile =
        gson.fromJson(File(dir, "$id.json").readText(), DeviceProfile::class.java)

    /** Copy a backup to the app cache, return the file to share. */
    @Throws(IOException::class)
    fun exportFile(meta: BackupMeta): File {
        // Keeps letters, digits, space, underscore, hyphen and dot, so "///" ends up empty and the
        // id is used instead.
        val safeName = meta.name.filter { it.isLetterOrDigit() || it in " _-." }.trim()
            .ifEmpty { meta.id }
        val out = File(context.cacheDir, "exports").apply { mkdirs() }
        val exportFile = File(out, "$safeName.json")
        // A repeat export under the same name replaces the earlier file.
        File(dir, "${meta.id}.json").copyTo(exportFile, overwrite = true)
        return exportFile
    }

    fun delete(id: String) {
        File(dir, "$id.meta.json").delete()
        File(dir, "$id.json").delete()
    }

    companion object {
        const val MAX_BACKUPS = 20
    }
}
