package co.uk.pellaren.smartconfig.protocol

/** Decode a hex string of byte pairs into its printable ASCII characters, in reverse order. */
internal fun decodeProductId(hex: String): String =
    hex.chunked(2)
        .mapNotNull { it.toIntOrNull(16) }
        .filter { it in 32..126 }   // keep printable ASCII only
        .map { it.toChar() }
        .reversed()
        .joinToString("")
