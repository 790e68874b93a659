/*
 * Click handler that asks for confirmation of an apply by setting the shared confirm state to
 * APPLY.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.MutableState

private class ConfigScaffoldApplyLambda(
    private val confirm: MutableState<Confirm>,
) : () -> Unit {
    override fun invoke() {
        confirm.value = Confirm.APPLY
    }
}
