package co.uk.pellaren.smartconfig.protocol

/** Outcome of reading a live register, mapped from a single [DeviceMessage.Reply]. */
sealed interface ReadResult {
    /** A register reading, ready to decode. */
    data class Value(val reply: DeviceMessage.Reply) : ReadResult

    /** No reply. */
    data object NoReply : ReadResult

    /** The register is unknown. */
    data object Unknown : ReadResult
}
