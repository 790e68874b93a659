package co.uk.pellaren.smartconfig.ui.config

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/** Opens the system document picker for a backup file. */
internal class LaunchImportPicker(
    private val importPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    /** Opens the system document picker for a backup file. */
    override fun invoke() {
        importPicker.launch(arrayOf("*/*"))
    }
}
