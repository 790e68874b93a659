/*
 * Click handler that sets the shared open flag to false, then runs the files callback.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.runtime.MutableState

private class MainMenuFilesClick(
    private val onFiles: () -> Unit,
    private val open: MutableState<Boolean>,
) : () -> Unit { override fun invoke() { open.value = false; onFiles() } }
