/*
 * Callback that closes the files panel by setting the shared showFiles state to false.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.runtime.MutableState

internal class HideFilesAction(
    private val showFiles: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showFiles.value = false
    }
}
