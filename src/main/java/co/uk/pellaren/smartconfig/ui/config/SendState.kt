package co.uk.pellaren.smartconfig.ui.config

/** Progress of a write from a Set screen, as the status below Send shows it. */
sealed interface SendState {
    data object Idle : SendState
    data object Sending : SendState
    data class Confirmed(val text: String) : SendState   // the device reported the value back
    data class Failed(val text: String) : SendState      // refused, no reply or another value
}
