/*
 * Renders the title string passed to the constructor as 17sp semibold text whenever the instance
 * is invoked inside a composable.
 */
package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class WifiScaffoldTitle(private val title: String) {
    @Composable
    operator fun invoke() {
        Text(text = title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}
