/*
 * Sealed set of feedback states: none, writing, written with a saved flag, or failed with names
 * and a count.
 */
package co.uk.pellaren.smartconfig.ui.config

internal sealed interface Feedback {
    data object None : Feedback
    data object Writing : Feedback
    data class Written(val saved: Boolean) : Feedback
    data class Failed(val names: List<String>, val written: Int) : Feedback
}
