/*
 * Labels the new-value input and adds the point's units in parentheses when they are not empty, so
 * units V give "New value (V)".
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import co.uk.pellaren.smartconfig.profile.ProfilePoint

@Composable
internal fun SetValueScreenUnitsLabel(point: ProfilePoint) = Text(
    if (point.getUnits().isNotEmpty())
                            "New value (${point.getUnits()})"
                        else
                            "New value",
)
