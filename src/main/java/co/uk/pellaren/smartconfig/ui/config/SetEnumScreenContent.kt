/*
 * Renders a scrollable radio list of enum options, one row per option showing its label and its
 * index. Tapping the row or its radio button writes that index into the shared selected state and
 * resets the shared send state to Idle.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun SetEnumScreenContent(
    options: List<String>,
    selected: MutableState<Int>,
    state: MutableState<SendState>,
) {
    // Height grows with the option count, up to 8 rows of 52dp.
    LazyColumn(Modifier.fillMaxWidth().height((options.size.coerceAtMost(8) * 52).dp)) {
        // The value i is the option's position in options; it is what gets stored in selected and
        // what is shown at the row's end.
        items(options.size) { i ->
            val s = options[i]
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        selected.value = i
                        // Resetting to Idle clears any earlier send result as soon as the choice
                        // changes.
                        state.value = SendState.Idle
                    }
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The radio button repeats the row's click action, so both tap targets give the
                // same state change.
                RadioButton(
                    selected = selected.value == i,
                    onClick = {
                        selected.value = i
                        state.value = SendState.Idle
                    },
                )
                // The weight pushes the index text to the row's right edge.
                Text(s, Modifier.padding(start = 4.dp).weight(1f))
                Text(
                    i.toString(),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Dividers go only between rows: with three options, rows 0 and 1 get one and row 2
            // none.
            if (i < options.lastIndex) HorizontalDivider()
        }
    }
}
