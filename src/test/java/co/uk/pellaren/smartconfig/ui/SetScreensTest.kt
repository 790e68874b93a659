/*
 * Compose UI tests of the Set screens on the simulated CR10. They check what the screen shows,
 * then check the register the controller received. One test writes a scaled numeric setpoint, with
 * clamping to its range and sign flip, and then an enum. The other checks that Apply Changes saves
 * and resets, so a change survives, while Reset Device alone drops what was not saved.
 */
package co.uk.pellaren.smartconfig.ui

import co.uk.pellaren.smartconfig.ble.BleStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Phone

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SetScreensTest {
    private fun texts() = Phone.texts()

    /** Set a value (field, sign, steps, range clamp, verified write) and an enum, on SC-CR10. */
    @Test fun setValueClampsAndVerifiesAndSetEnum() {
        val cr10 = BleStart.openCr10().controller
        Phone.tap("Settings"); Phone.tap("Control"); Phone.tap("Setpoint (°C)")
        // The range is -20.0 to 50.0, with step buttons 1 and 10 but no 100.
        assertTrue(texts().toString(), texts().containsAll(listOf("Value in device: 22.0 °C", "22.0", "+/-", "Min: -20.0",
            "Max: 50.0", "1", "10")) && "100" !in texts())
        // 60 is above the maximum, so 50.0 is sent and stored as 500, one decimal scaled by 10.
        Phone.type("°C", "60")
        Phone.tap("Send")
        assertTrue(texts().toString(), "Written to the device and confirmed: 50.0" in texts() && "Value in device: 50.0 °C" in texts())
        assertEquals(500L, cr10.p[200])
        // Flipping the sign gives -50.0 and clears the last write message until the next Send.
        Phone.tap("+/-")
        assertTrue(texts().toString(), "-50.0" in texts() && texts().none { it.startsWith("Written") })
        Phone.tap("Send")
        assertTrue(texts().toString(), "Written to the device and confirmed: -20.0" in texts())
        // -50 is clamped to -20.0, stored as -200, which is 0xFF38 in 16-bit two's complement.
        assertEquals(0xFF38L, cr10.p[200])
        BleStart.back()
        Phone.tap("Control Mode")
        assertTrue(texts().toString(), texts().containsAll(listOf("Value in device: Auto", "Heat", "Cool", "Auto")))
        Phone.tap("Cool"); Phone.tap("Send")
        assertTrue(texts().toString(), "Written to the device and confirmed: Cool" in texts())
        // Cool is stored as its list index, 1.
        assertEquals(1L, cr10.p[202])
    }

    /** Apply Changes (confirm -> save 811 + reset 810) keeps a change over a restart; Reset Device (confirm -> 810)
     *  drops what was not saved. */
    @Test fun applyKeepsChangesAndResetDropsUnsaved() {
        val cr10 = BleStart.openCr10().controller
        Phone.tap("Settings"); Phone.tap("Control"); Phone.tap("Setpoint (°C)")
        Phone.type("°C", "25"); Phone.tap("Send")
        BleStart.back()
        Phone.tap("Apply Changes")
        assertTrue(texts().toString(), "Save the settings to the device's permanent memory and restart the device? The link may drop." in texts())
        Phone.tap("OK")
        assertTrue(texts().toString(), "Settings saved to non-volatile (permanent) memory and device reset." in texts())
        // Save (811, 0x32B) is written before reset (810, 0x32A), each with value 1.
        assertEquals(listOf(">P032B00000001#", ">P032A00000001#"), cr10.received.filter { it.startsWith(">P032") })
        Phone.tap("Hysteresis (°C)"); Phone.type("°C", "1.0"); Phone.tap("Send")
        // 1.0 °C is stored as 10.
        assertEquals(10L, cr10.p[201])
        BleStart.back()
        Phone.tap("[Menu]"); Phone.tap("Reset Device")
        assertTrue(texts().toString(), texts().any { it.startsWith("Restart the device without saving?") })
        Phone.tap("OK")
        assertTrue(texts().toString(), "Reset sent, the device restarts." in texts())
        // After a reset without saving, hysteresis is back at 5 (0.5 °C), while the setpoint keeps
        // 250 (25.0 °C) saved by Apply.
        assertEquals(5L to 250L, cr10.p[201] to cr10.p[200])
    }
}
