/*
 * Draws a scaffold title as semibold 17sp text limited to one line, so long titles never wrap.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun SetScaffoldTitle(title: String) = Text(title, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, maxLines = 1)
