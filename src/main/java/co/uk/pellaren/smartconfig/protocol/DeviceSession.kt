package co.uk.pellaren.smartconfig.protocol

import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/** Decode a hex string of byte pairs into its printable ASCII characters, in reverse order. */
internal fun decodeProductId(hex: String): String =
    hex.chunked(2)
        .mapNotNull { it.toIntOrNull(16) }
        .filter { it in 32..126 }   // keep printable ASCII only
        .map { it.toChar() }
        .reversed()
        .joinToString("")

/**
 * Request/response controller layered over a raw text transport.
 *
 * Requests are sent as ">" + command + "#"; replies are reassembled on '#'
 * and parsed into [DeviceMessage]s.
 */
class DeviceSession(
    private val replyTimeoutMs: Long = REPLY_TIMEOUT_MS,
    /** Raw transport write. Reports success. */
    private val send: (String) -> Boolean,
) {
    private val inbox = Channel<DeviceMessage>(Channel.UNLIMITED)
    private val buffer = StringBuilder()

    /** Transport reads may deliver fragments. Reassemble on '#'. */
    fun onText(text: String) {
        buffer.append(text)
        while (true) {
            val end = buffer.indexOf("#")
            if (end < 0) break
            val message = buffer.substring(0, end + 1)
            buffer.delete(0, end + 1)
            // Messages that do not parse are dropped and never reach the inbox.
            parse(message)?.let { inbox.trySend(it) }
        }
        // An unterminated remainder longer than 256 characters is discarded, so a stream that
        // never sends '#' cannot grow the buffer without limit.
        if (buffer.length > 256) buffer.clear()
    }

    private fun parse(rawIn: String): DeviceMessage? {
        // Drop any noise ahead of the message start ('<' or '?').
        val start = rawIn.indexOfFirst { it == '<' || it == '?' }
        val raw = if (start < 0) "" else rawIn.substring(start)
        Log.d(TAG, "RX: $raw")
        // A full reply is 15 characters: '<', kind, four hex address digits, eight hex value
        // digits and '#'. For example, "<p0334000000FF#" is register 820 with value 0xFF.
        if (raw.length == 15 && (raw.startsWith("<p") || raw.startsWith("<s"))) {
            val address = raw.substring(2, 6).toIntOrNull(16) ?: return null
            val hex = raw.substring(6, 14)
            if (hex.toLongOrNull(16) == null) return null
            return DeviceMessage.Reply(raw[1], address, hex)
        }
        if (raw == "?p#") return DeviceMessage.UnknownRegister
        if (raw.startsWith("?P")) return DeviceMessage.WriteProblem(raw)
        if (raw.startsWith("<C")) return DeviceMessage.SystemMessage(raw)
        return null
    }

    /** Drain stale replies, send, then wait for the reply, retrying up to [ATTEMPTS] times. */
    suspend fun read(kind: Char, register: Int): ReadResult {
        // The register goes out as four hex digits, so register 820 is sent as ">p0334#".
        val command = ">$kind${"%04X".format(register)}#"
        repeat(ATTEMPTS) { attempt ->
            while (inbox.tryReceive().isSuccess) Unit
            // A failed transport write ends the call at once, without further attempts.
            if (!send(command)) return ReadResult.NoReply
            Log.d(TAG, "TX: $command (attempt ${attempt + 1})")
            val result = withTimeoutOrNull(replyTimeoutMs) {
                while (true) {
                    when (val message = inbox.receive()) {
                        is DeviceMessage.Reply ->
                            if (message.kind == kind && message.address == register) {
                                return@withTimeoutOrNull ReadResult.Value(message)
                            }
                        is DeviceMessage.UnknownRegister -> return@withTimeoutOrNull ReadResult.Unknown
                        else -> Unit // not a reply to this request
                    }
                }
                @Suppress("UNREACHABLE_CODE") null
            }
            // Null means this attempt timed out, so the command is sent again.
            if (result != null) return result
        }
        return ReadResult.NoReply
    }

    /**
     * Fire a write and return without waiting on any reply.
     */
    fun writeNoReply(register: Int, value: Long): Boolean {
        return send(">P${"%04X".format(register)}${"%08X".format(value and 0xFFFFFFFFL)}#")
    }

    /**
     * Write and verify the value the device reports back, falling back to a
     * read-back when no write reply arrives.
     */
    suspend fun write(register: Int, value: Long, wide: Boolean): WriteResult {
        // Negative values are offset by 0x10000, so "-1" goes out as 0000FFFF.
        val sent = if (value < 0) value + 0x10000 else value
        // Values below -0x10000 stay negative after the offset. Masking keeps them within the
        // eight digits %08X prints.
        val formatted = sent and 0xFFFFFFFFL
        val mask = if (wide) 0xFFFFFFFFL else 0xFFFFL
        val command = ">P${"%04X".format(register)}${"%08X".format(formatted)}#"

        repeat(ATTEMPTS) { attempt ->
            while (inbox.tryReceive().isSuccess) Unit
            if (!send(command)) return WriteResult.NoReply
            Log.d(TAG, "TX: $command (attempt ${attempt + 1})")
            val result = withTimeoutOrNull(replyTimeoutMs) {
                while (true) {
                    when (val message = inbox.receive()) {
                        is DeviceMessage.Reply ->
                            if (message.kind == 'p' && message.address == register) {
                                val returned = message.hex.toLong(16)
                                // When not wide, only the low 16 bits are compared. A write of -1
                                // goes out as 0000FFFF and is confirmed by any reply ending in
                                // FFFF.
                                return@withTimeoutOrNull if ((returned and mask) == (formatted and mask))
                                    WriteResult.Confirmed(message.hex.uppercase()) else WriteResult.Mismatch(message.hex.uppercase())
                            }
                        is DeviceMessage.WriteProblem -> return@withTimeoutOrNull WriteResult.Rejected
                        else -> Unit
                    }
                }
                @Suppress("UNREACHABLE_CODE") null
            }
            if (result != null) return result
        }

        // The write reply can be missed even though the register changed.
        // Read it back before reporting no reply.
        val back = read('p', register) as? ReadResult.Value
        val first = back?.reply
        if (first != null && (first.hex.toLong(16) and mask) == (formatted and mask)) {
            return WriteResult.Confirmed(first.hex.uppercase())
        }
        if (first != null) return WriteResult.Mismatch(first.hex.uppercase())
        return WriteResult.NoReply
    }

    /** Identify: ProductID halves from s7/s8, firmware from p820. */
    suspend fun identify(): DeviceIdentity? {
        val hi = (read('s', REG_PRODUCT_ID_1) as? ReadResult.Value)?.reply ?: return null
        delay(STEP_DELAY_MS)
        val lo = (read('s', REG_PRODUCT_ID_2) as? ReadResult.Value)?.reply ?: return null
        delay(STEP_DELAY_MS)
        val type = decodeProductId(hi.hex) + decodeProductId(lo.hex)
        // A missing firmware reply gives a null firmware rather than failing identification.
        val firmware = (read('p', REG_FIRMWARE) as? ReadResult.Value)?.reply?.value
        Log.d(TAG, "Identified: type=$type firmware=$firmware")
        return DeviceIdentity(type, firmware)
    }

    companion object {
        private const val TAG = "DeviceSession"
        const val REPLY_TIMEOUT_MS = 1500L
        const val BRIDGE_REPLY_TIMEOUT_MS = 3000L
        const val HTTP_REPLY_TIMEOUT_MS = 8000L
        private const val ATTEMPTS = 3
        private const val STEP_DELAY_MS = 200L

        const val REG_PRODUCT_ID_1 = 7
        const val REG_PRODUCT_ID_2 = 8
        const val REG_FIRMWARE = 820
        const val REG_RESET = 810
        const val REG_SAVE = 811
    }
}
