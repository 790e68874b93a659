/*
 * Renders one multiplier option label, centred across the full width in dark grey 12sp text with
 * vertical padding. Semibold weight marks the selected option, and the other options use normal
 * weight.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The label is m with an x in front, so m = 5 shows x5 and m = -1 shows x-1.
 */
@Composable
internal fun SetValueScreenMultiplierText(m: Int, isSelected: Boolean) = Text(
"x$m",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp),
                                fontSize = 12.sp,
                                color = Color(0xFF202020),
                                fontWeight = if (isSelected)
                                    FontWeight.SemiBold
                                else
                                    FontWeight.Normal,
                                textAlign = TextAlign.Center,
                            )
