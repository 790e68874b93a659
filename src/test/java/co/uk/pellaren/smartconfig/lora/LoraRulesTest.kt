package co.uk.pellaren.smartconfig.lora

import co.uk.pellaren.smartconfig.lora.LoraDraft.Write
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LoraRulesTest {
    @Test fun typesFirmwareAndPackedBits() {
        // LoRa by type key (chars 1..4 of a long type, 1..3 of a four-char one)
        assertTrue(LoraBits.hasLora("xCR10"))
        assertFalse(LoraBits.hasLora("xDI20"))
        assertFalse(LoraBits.hasLora("xDI2"))
        assertFalse(LoraBits.hasLora("xDI2 GPRS"))
        assertTrue(LoraBits.hasLora("CR0"))
        // extended LoRa: listed types need their firmware build, others always pass
        assertTrue(LoraBits.hasExtendedLora("xCR10", 169))
        assertFalse(LoraBits.hasExtendedLora("xCR10", 168))
        assertFalse(LoraBits.hasExtendedLora("xCR10", null))
        assertTrue(LoraBits.hasExtendedLora("xAB99", null))
        // 878: ADR 0x08, Burst 0x10; 876: confirmed index high nibble, rejoin low nibble; other bits kept
        assertTrue(LoraBits.adrOn(0x08) && !LoraBits.burstOn(0x08) && LoraBits.burstOn(0x10))
        assertEquals(0x15, LoraBits.withBurst(true, LoraBits.withAdr(false, 0x0D)))
        assertEquals(0x105, LoraBits.withAdr(false, 0x10D))
        assertEquals(listOf(5, 3), listOf(LoraBits.confirmedIndex(0x153), LoraBits.rejoinCount(0x153)))
        assertEquals(0x153, LoraBits.withConfirmedIndex(5, 0x123))
        assertEquals(0x157, LoraBits.withRejoinCount(7, 0x153))
        assertEquals(0x13, LoraBits.withConfirmedIndex(17, 0x03))
    }

    @Test fun writesOnlyChangedRegistersMergingPackedFields() {
        val cur = arrayOf<Int?>(4, 30, 0x13, 0x08)
        fun LoraDraft.w() = writes(cur[0], cur[1], cur[2], cur[3])
        assertEquals(emptyList<Write>(), LoraDraft().w())
        // same values as the device, an unknown current value, or a field masked back to the device value: no write
        assertEquals(emptyList<Write>(), LoraDraft(4, 30, 1, 3, true, false).w())
        assertEquals(emptyList<Write>(), LoraDraft(confirmedIndex = 17).w())
        assertEquals(emptyList<Write>(), LoraDraft(transmission = 6).writes(null, 30, null, null))
        assertEquals(
            listOf(Write(847, 6, "Transmission Interval"), Write(846, 45, "Join Retry Interval"),
                Write(876, 0x27, "Confirmed Uplink Interval, Uplink Rejoin Count"),
                Write(878, 0x10, "ADR, Confirmed Burst Mode")),
            LoraDraft(6, 45, 2, 7, false, true).w())
        assertEquals(listOf(Write(876, 0x15, "Uplink Rejoin Count")), LoraDraft(confirmedIndex = 1, rejoinCount = 5).w())
    }
}
