/*
 * Composable text button that inverts a shared show-password flag and labels itself from it,
 * "Hide" while shown and "Show" otherwise.
 */
package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

internal class ShowPasswordToggle(private val showPassState: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Keyed on the holder, so recomposition reuses the same click lambda unless a different
        // holder is passed in.
        val onClick = remember(showPassState) { { showPassState.value = !showPassState.value } }
        TextButton(onClick = onClick) {
            Text(
                if (showPassState.value) "Hide" else "Show",
                fontSize = 12.sp,
            )
        }
    }
}
