/*
 * Menu callback that closes the menu first, then calls onToggleScan.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.runtime.MutableState

internal class ScanMenuToggleAction(
    private val onToggleScan: () -> Unit,
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        open.value = false
        onToggleScan()
    }
}
