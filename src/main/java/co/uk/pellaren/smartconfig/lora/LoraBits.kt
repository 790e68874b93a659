package co.uk.pellaren.smartconfig.lora

/**
 * LoRaWAN-specific LoRa bit helpers.
 *
 * Register 878 holds ADR (0x08) and Burst (0x10) as bits; register 876 packs the
 * confirmed-uplink index (high nibble) and the rejoin count (low nibble). The
 * builders change only the bits of the field they stamp and keep the rest.
 */
object LoraBits {

    const val REG_TRANSMISSION = 847
    const val REG_JOIN_RETRY = 846
    const val REG_UPLINK = 876       // (index<<4)|rejoin — fields packed into one byte
    const val REG_ADR_BURST = 878    // raw register; ADR + Burst are bits here
    const val REG_VERSION = 875

    /** Transmission intervals, minutes. */
    val transmissionMinutes: List<Int> = listOf(1, 2, 3, 4, 5, 6, 10, 15, 30, 60)

    /** Confirmed-uplink intervals, minutes. */
    val confirmedUplinkMinutes: List<Int> = listOf(30, 60, 120, 240, 360, 480, 720)

    /**
     * The key is chars 1..3 of a four-char type, or chars 1..4 when the type is longer, e.g.
     * "ACR10Z" gives "CR10". Shorter types match no listed key.
     */
    private fun typeKey(type: String) = type.trim().let { if (it.length > 3) it.substring(1, if (it.length > 4) 5 else 4).trim() else "" }

    /** Hide LoRaWAN UI for the listed type keys. */
    fun hasLora(type: String) = typeKey(type) !in setOf("CR0", "CR02", "CR03", "CR04", "DR0", "DR04", "DR2", "DR20", "DI2", "DI20", "DI21")

    /**
     * Firmware gate for newer LoRa features: listed types need at least the given
     * firmware build (a missing build counts as 0); other types always pass.
     */
    fun hasExtendedLora(type: String, firmware: Int?): Boolean {
        // Unlisted keys return true at once, whatever the firmware.
        val minBuild = when (typeKey(type)) {
            "CR1", "CR10", "CR11" -> 169
            "CR82", "CR83" -> 129
            "CR86" -> 129
            "CR8", "CR81" -> 129
            "ER1", "ER10" -> 153
            "VR2", "VR20", "VR22" -> 119
            else -> return true
        }
        return (firmware ?: 0) >= minBuild
    }

    /** Bit tests on register 878. ADR = 0x08; Burst = 0x10. */
    fun adrOn(raw878: Int): Boolean = raw878 and 0x08 != 0
    /**
     * Infix and binds tighter than !=, so these tests read (raw878 and mask) != 0.
     */
    fun burstOn(raw878: Int): Boolean = raw878 and 0x10 != 0

    /** Confirmed-uplink (high nibble) and rejoin (low nibble) of 876. */
    fun confirmedIndex(raw876: Int) = (raw876 shr 4) and 0x0F
    fun rejoinCount(raw876: Int) = raw876 and 0x0F

    /** Read-modify-write builders. */
    fun withAdr(on: Boolean, raw878: Int) = if (on) raw878 or 0x08 else raw878 and 0x08.inv()
    fun withBurst(on: Boolean, raw878: Int) = if (on) raw878 or 0x10 else raw878 and 0x10.inv()
    /**
     * The index is masked to four bits, so 17 stores as 1. For example, index 5 into 0x23 gives
     * 0x53.
     */
    fun withConfirmedIndex(index: Int, raw876: Int) = (((index and 0x0F) shl 4) or (raw876 and 0xF0.inv()))
    /**
     * Clears only the low nibble. For example, count 7 into 0x53 gives 0x57.
     */
    fun withRejoinCount(count: Int, raw876: Int) = ((count and 0x0F) or (raw876 and 0x0F.inv()))
}
