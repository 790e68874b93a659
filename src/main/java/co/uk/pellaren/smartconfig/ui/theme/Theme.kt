package co.uk.pellaren.smartconfig.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Green for connected links and confirmed results. */
val connectedGreen = Color(0xFF2E7D32)

/** The app's Material theme around all screens. */
@Composable
fun SmartConfigTheme(content: @Composable () -> Unit) = MaterialTheme(content = content)
