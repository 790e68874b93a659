/*
 * Callback that sets the shared showFiles flag to true and does nothing else.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.runtime.MutableState

private class ShowFilesClick(
    private val showFiles: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showFiles.value = true }
}
