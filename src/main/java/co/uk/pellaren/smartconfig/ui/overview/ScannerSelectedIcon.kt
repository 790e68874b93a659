/*
 * Draws the leading slot of a framework menu entry: a check mark when this entry's framework
 * equals the selected one, otherwise an empty space.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.uk.pellaren.smartconfig.ble.ScannerFramework

internal class ScannerSelectedIcon(
    private val f: ScannerFramework,
    private val framework: ScannerFramework,
) {
    @Composable
    operator fun invoke() = if (f == framework)
        /**
         * The empty 24 dp Box in the else branch matches the default Material icon size, keeping
         * selected and unselected entry labels aligned.
         */
        Icon(
            Icons.Filled.Check,
            contentDescription = "selected",
        )
    else
        Box(Modifier.size(24.dp))
}
