package co.uk.pellaren.smartconfig.protocol

/** Outcome of a checked write. */
sealed interface WriteResult {
    data class Confirmed(val hex: String) : WriteResult     // device replied with the new value
    data class Mismatch(val hex: String) : WriteResult      // replied but the new value isn't there
    /**
     * Rejected and NoReply carry no payload; only the two reply cases keep the hex.
     */
    data object Rejected : WriteResult                      // device refused the write
    data object NoReply : WriteResult                       // no reply received
}
