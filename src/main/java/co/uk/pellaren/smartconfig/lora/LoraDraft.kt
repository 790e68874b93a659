package co.uk.pellaren.smartconfig.lora

/**
 * The pending-change draft: per-register values the user has modified, diffed
 * against the current device value to produce exactly the writes a save should
 * fire (and nothing when not dirty).
 */
data class LoraDraft(
    val transmission: Int? = null,
    val joinRetry: Int? = null,
    val confirmedIndex: Int? = null,
    val rejoinCount: Int? = null,
    val adr: Boolean? = null,
    val burst: Boolean? = null,
) {
    /** A single resolved write. */
    data class Write(val register: Int, val value: Int, val names: String)

    /**
     * Compute the writes implied by this draft against the current device registers.
     * Returns an empty list when nothing changed. [raw876]/[raw878] are the current
     * packed registers; packed fields merge into a single write per register.
     */
    fun writes(current847: Int?, current846: Int?, raw876: Int?, raw878: Int?): List<Write> = buildList {
        /**
         * A draft value is dropped when the current register is unknown, and no write fires when
         * it equals the device value.
         */
        transmission?.let { if (current847 != null && it != current847) add(Write(LoraBits.REG_TRANSMISSION, it, "Transmission Interval")) }
        joinRetry?.let { if (current846 != null && it != current846) add(Write(LoraBits.REG_JOIN_RETRY, it, "Join Retry Interval")) }

        // 876: start from the device value and apply only the changed fields.
        if (raw876 != null) {
            val names = mutableListOf<String>()
            var v: Int = raw876
            // Compare against the device field but stamp onto v, so both field changes merge into
            // one write.
            confirmedIndex?.let { if (it != LoraBits.confirmedIndex(raw876)) { v = LoraBits.withConfirmedIndex(it, v); names += "Confirmed Uplink Interval" } }
            rejoinCount?.let { if (it != LoraBits.rejoinCount(raw876)) { v = LoraBits.withRejoinCount(it, v); names += "Uplink Rejoin Count" } }
            // An out-of-range draft, e.g. index 17 against 1, masks back to the device value, so v
            // is unchanged and nothing is written.
            if (v != raw876) add(Write(LoraBits.REG_UPLINK, v, names.joinToString(", ")))
        }
        // 878: ADR + Burst start from the device value and apply only the changed bits.
        if (raw878 != null) {
            val names = mutableListOf<String>()
            var v: Int = raw878
            // Same merge as 876: when both bits change, one write is named "ADR, Confirmed Burst
            // Mode".
            adr?.let { if (it != LoraBits.adrOn(raw878)) { v = LoraBits.withAdr(it, v); names += "ADR" } }
            burst?.let { if (it != LoraBits.burstOn(raw878)) { v = LoraBits.withBurst(it, v); names += "Confirmed Burst Mode" } }
            if (v != raw878) add(Write(LoraBits.REG_ADR_BURST, v, names.joinToString(", ")))
        }
    }
}
