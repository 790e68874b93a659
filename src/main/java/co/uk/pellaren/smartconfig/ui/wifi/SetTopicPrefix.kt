/*
 * Text-field change handler that replaces the shared topic prefix state with each edit.
 */
package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.runtime.MutableState

internal class SetTopicPrefix(private val topicPrefixState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { topicPrefixState.value = value }
}
