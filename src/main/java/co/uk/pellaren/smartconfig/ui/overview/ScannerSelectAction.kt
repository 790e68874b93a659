/*
 * Closes the framework menu, then passes this entry's own framework to onSelect, so each menu
 * entry carries the framework it stands for.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.runtime.MutableState
import co.uk.pellaren.smartconfig.ble.ScannerFramework

internal class ScannerSelectAction(
    private val onSelect: (ScannerFramework) -> Unit,
    private val f: ScannerFramework,
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        open.value = false
        onSelect(f)
    }
}
