/*
 * Renders a navigation icon button with the auto-mirrored back arrow, which flips in right-to-left
 * layouts; tapping it calls onBack.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun SetScaffoldBackButton(onBack: () -> Unit) = IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
