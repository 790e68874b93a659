/*
 * Shows a scanner framework's label, adding " (coming later)" when it is not implemented, e.g. "X
 * (coming later)".
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import co.uk.pellaren.smartconfig.ble.ScannerFramework

internal class ScannerLabel(
    private val f: ScannerFramework,
) {
    @Composable
    operator fun invoke() = Text(
        if (f.implemented) f.label else "${f.label} (coming later)"
    )
}
