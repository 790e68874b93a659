/*
 * Composable label text that shows selection through colour and weight: selected labels are
 * primary and semibold, others surface-variant and normal weight.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LabelContent(
    private val isSelected: Boolean,
    private val label: String,
) : @Composable () -> Unit {
    /**
     * Padding and font size stay fixed; only colour and weight depend on isSelected.
     */
    @Composable override fun invoke() = Text(
        label,
        Modifier.padding(horizontal = 22.dp, vertical = 7.dp),
        color = if (isSelected) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 14.sp,
        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
    )
}
