package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.MutableState

/** Confirm dialog button: dismiss then run the operation the dialog was asking about. */
internal class ConfirmActionClick(
    private val confirm: Confirm,
    private val actions: DeviceActions,
    private val confirmState: MutableState<Confirm?>,
) : () -> Unit {
    override fun invoke() {
        confirmState.value = null
        // Every Confirm value other than APPLY falls through to reset, including any added later.
        if (confirm == Confirm.APPLY) actions.applyChanges() else actions.reset()
    }
}
