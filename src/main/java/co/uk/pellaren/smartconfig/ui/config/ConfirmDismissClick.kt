package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.MutableState

/** Confirm dialog dismiss: just close the dialog. */
internal class ConfirmDismissClick(
    private val confirmState: MutableState<Confirm?>,
) : () -> Unit {
    override fun invoke() {
        // Null means no dialog is shown, so the pending operation is dropped.
        confirmState.value = null
    }
}
