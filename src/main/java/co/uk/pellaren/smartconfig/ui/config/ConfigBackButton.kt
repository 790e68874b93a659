/*
 * Implements the composable function type, so an instance can fill any @Composable () -> Unit slot
 * and runs onBack when tapped.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Top-bar back arrow. */
internal class ConfigBackButton(private val onBack: () -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onBack) {
            // The auto-mirrored arrow flips in right-to-left layouts, and screen readers announce
            // "Back".
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
    }
}
