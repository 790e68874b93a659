// Stand-in for the phone's own file storage and the system screens that reach it (the phone: not rebuilt): a
// documents provider holding the user's files, the share target "save to the phone" (it reads the content URI a
// share chooser hands out, through the content resolver as a receiving app must, and keeps the file), and the
// document picker, which answers the app's ACTION_OPEN_DOCUMENT with the newest kept file of an accepted type.
package stubs

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

class Documents : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { file(uri).let { addRow(arrayOf(it.name, it.length())) } }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = typeOf(file(uri))
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        private val dir: File by lazy { Files.createTempDirectory("phone-documents").toFile() }
        private fun file(uri: Uri) = File(dir, uri.lastPathSegment!!)
        private fun uri(name: String): Uri = Uri.parse("content://$AUTHORITY/document/" + Uri.encode(name))

        /** Installs the storage on the phone. */
        fun attach() { Robolectric.setupContentProvider(Documents::class.java, AUTHORITY) }

        /** Puts a file in the phone's storage (as a download would) and returns its document URI. */
        fun keep(name: String, bytes: ByteArray): Uri { File(dir, name).writeBytes(bytes); return uri(name) }

        /** Plays the phone's part for every screen the app has started since: returns what happened, one line each. */
        @Suppress("DEPRECATION")
        fun serve(activity: Activity): List<String> {
            val out = mutableListOf<String>()
            while (true) {
                val started = shadowOf(activity.application).nextStartedActivity ?: break
                when (started.action) {
                    Intent.ACTION_CHOOSER -> {
                        val send = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
                        val shared = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
                        val granted = send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0
                        val name = activity.contentResolver.query(shared, null, null, null, null)!!
                            .use { it.moveToFirst(); it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) }
                        val bytes = activity.contentResolver.openInputStream(shared)!!.use { it.readBytes() }
                        check(granted) { "the shared URI $shared carries no read grant" }
                        out += "share chooser '${started.getStringExtra(Intent.EXTRA_TITLE)}': ${send.action} ${send.type} $shared" +
                            " (read granted) -> kept ${keep(name, bytes)} (${bytes.size} bytes)"
                    }
                    Intent.ACTION_OPEN_DOCUMENT -> {
                        val types = started.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.toList() ?: listOf(started.type)
                        val pick = dir.listFiles()!!.filter { f -> types.any { it == "*/*" || it == typeOf(f) } }
                            .maxByOrNull { it.lastModified() }
                        val result = pick?.let { Intent().setData(uri(it.name)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                        shadowOf(activity).receiveResult(started, if (pick == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
                        out += "document picker $types -> ${result?.data ?: "nothing to pick, cancelled"}"
                    }
                    else -> out += "started $started"
                }
            }
            return out
        }

        private fun typeOf(f: File) = if (f.name.endsWith(".json")) "application/json" else "application/octet-stream"
    }
}
