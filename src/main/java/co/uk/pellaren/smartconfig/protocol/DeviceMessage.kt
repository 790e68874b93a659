package co.uk.pellaren.smartconfig.protocol

/**
 * A message that came back **from the device**, as a parsed, strongly-typed value.
 */
sealed interface DeviceMessage {
    /** One register's reply. `value` is the hex payload parsed as a number. */
    data class Reply(val kind: Char, val address: Int, val hex: String) : DeviceMessage {
        /**
         * Throws NumberFormatException on empty or non-hex text; toInt keeps the low 32 bits, so
         * "FFFFFFFF" reads as -1.
         */
        val value: Int get() = hex.toLong(16).toInt()
    }

    /** A problem reported in reply to one of our writes. Carries the raw text. */
    data class WriteProblem(val raw: String) : DeviceMessage

    /** A reply for a register that isn't known. */
    data object UnknownRegister : DeviceMessage

    /** A system message that isn't a register reply at all. Carries the raw text. */
    data class SystemMessage(val raw: String) : DeviceMessage
}
