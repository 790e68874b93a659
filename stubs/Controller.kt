// Stand-in for a controller's firmware (a device: not rebuilt): answers the text protocol of DeviceSession from a
// register map. `>sNNNN#` / `>pNNNN#` read (`<s`/`<p` + 4 hex address + 8 hex value + `#`, `?p#` for a register
// it lacks), `>PNNNNVVVVVVVV#` writes (stored, echoed back). Writing 811 stores the map permanently; writing 810
// restarts the controller, which drops what was not stored. s7/s8 hold the product type, p820 the firmware.
// The BLE and Wi-Fi stand-ins carry one each.
package stubs

class Controller(type: String, firmware: Int, registers: Map<Int, Long>) {
    /** System registers (`s`) and parameter registers (`p`), as live now. */
    val s = mutableMapOf(7 to productHalf(type.take(4)), 8 to productHalf(type.drop(4).take(4)))
    val p = (registers + (820 to firmware.toLong())).toMutableMap()
    /** What survives a restart. */
    private var stored = p.toMap()
    /** Every command received, in order. */
    val received = mutableListOf<String>()
    /** When false the controller stays silent, as one that does not answer. */
    @Volatile var answering = true
    private val buffer = StringBuilder()

    /** Takes text as it arrives (possibly in pieces) and returns the replies to each complete command. */
    @Synchronized fun receive(text: String): List<String> {
        buffer.append(text)
        val out = mutableListOf<String>()
        while (true) {
            val end = buffer.indexOf("#").takeIf { it >= 0 } ?: break
            val cmd = buffer.substring(0, end + 1).substringAfterLast('>', "")
            buffer.delete(0, end + 1)
            received += ">$cmd"
            if (answering) answer(cmd)?.let(out::add)
        }
        return out
    }

    private fun answer(cmd: String): String? {
        val reg = cmd.drop(1).take(4).toIntOrNull(16) ?: return null
        return when (cmd.firstOrNull()) {
            's' -> s[reg]?.let { reply('s', reg, it) } ?: "?s#"
            'p' -> p[reg]?.let { reply('p', reg, it) } ?: "?p#"
            'P' -> {
                val value = cmd.drop(5).take(8).toLongOrNull(16) ?: return "?P$cmd"
                when (reg) {
                    811 -> stored = p.toMap()
                    810 -> { p.clear(); p.putAll(stored) }
                    else -> if (reg !in p) return "?P$cmd"
                }
                if (reg != 810 && reg != 811) p[reg] = value
                reply('p', reg, value)
            }
            else -> null
        }
    }

    private fun reply(kind: Char, reg: Int, value: Long) = "<$kind${"%04X".format(reg)}${"%08X".format(value and 0xFFFFFFFFL)}#"

    companion object {
        /** Four characters of the product type as the controller holds them: reversed, one byte each. */
        fun productHalf(chars: String): Long = chars.reversed().fold(0L) { acc, c -> (acc shl 8) or c.code.toLong() }
    }
}
