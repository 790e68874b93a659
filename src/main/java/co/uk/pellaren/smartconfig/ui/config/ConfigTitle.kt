/*
 * Implements the composable function type, so a fixed title string can fill a @Composable () ->
 * Unit slot.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Top-bar title, kept to a single line. */
internal class ConfigTitle(private val title: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Long titles are not wrapped onto a second line; text beyond one line is cut off.
        Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
