/*
 * Checks connecting to BLE controllers through the UI, with the screen size fixed by @Config. Each
 * test starts MainActivity with BleStart, scans and connects by Phone taps, then checks the screen
 * texts and the commands the controller received. The cases cover identification with RSSI
 * updates, a silent controller recovered by Retry, and Clear All Devices dropping both list and
 * links.
 */
package co.uk.pellaren.smartconfig.ble

import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.BleControllers
import stubs.Phone

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ConnectJobsTest {
    private fun texts() = Phone.texts()

    /**
     * The settle pauses give the scan time to list the device and the connection time to finish
     * identification.
     */
    private fun scanAndConnect() {
        Phone.tap("SCAN"); Phone.tap("Scan For Devices"); Phone.settle(500)
        Phone.tap("Connect"); Phone.settle(1500)
    }

    /** Connect -> READY -> identification (s7, s8, p820) -> type, firmware, profile; RSSI follows; Disconnect. */
    @Test fun connectIdentifiesFollowsRssiAndDisconnects() {
        val cr10 = BleStart.start(BleControllers.CR10).second.single()
        scanAndConnect()
        // Identification sends s7, s8 and p820, the last written as hex 0334.
        assertEquals(listOf(">s0007#", ">s0008#", ">p0334#"), cr10.controller.received)
        assertTrue(texts().toString(), texts().containsAll(listOf("Status: Connected", "Device type: xCR10", "Firmware: 6.00",
            "Profile: xCR10_v600", "View", "RSSI: -58")))
        // Three more settled seconds let the shown RSSI move from -58 to -52.
        Phone.settle(3000)
        assertTrue(texts().toString(), "RSSI: -52" in texts())
        Phone.tap("Disconnect")
        assertTrue(texts().toString(), texts().containsAll(listOf("Status: Disconnected", "Connect", "Device type: ...")))
        assertFalse(cr10.connected)
    }

    /** A controller that does not answer gets a notice and Retry; once it answers Retry identifies it. */
    @Test fun silentControllerIsRetried() {
        val (activity, peripherals) = BleStart.start(BleControllers.DI20)
        // With answering off the controller gives no reply, so identification cannot complete.
        val di20 = peripherals.single().apply { controller.answering = false }
        Phone.tap("SCAN"); Phone.tap("xPress Framework")
        scanAndConnect()
        Phone.settle(3500)
        assertTrue(texts().toString(), "No reply from the device. If a BLE dongle is used, check that it is connected correctly." in texts())
        // The s7 request was sent three times before the notice appeared, and nothing else was
        // sent.
        assertEquals(listOf(">s0007#", ">s0007#", ">s0007#"), di20.controller.received)
        assertTrue("View" !in texts() && "Device type: ..." in texts())
        di20.controller.answering = true
        // the panel's Retry button (an icon) runs IdentifyDeviceAction: vm.identify(address)
        ViewModelProvider(activity)[BleViewModel::class.java].identify(BleControllers.DI20_ADDRESS)
        Phone.settle(1500)
        assertTrue(texts().toString(), "Device type: xDI20" in texts() && "View" in texts())
    }

    /** Clear All Devices empties the list and drops the links. */
    @Test fun clearAllDevicesDropsLinksAndList() {
        // With no arguments start powers on SC-CR10 and SC-DI20; first() takes the SC-CR10
        // peripheral.
        val cr10 = BleStart.start().second.first()
        scanAndConnect()
        assertTrue(cr10.connected)
        Phone.tap("[Main Menu]"); Phone.tap("Clear All Devices")
        assertTrue(texts().toString(), "SC-CR10" !in texts() && texts().any { it.startsWith("No devices yet.") })
        assertFalse(cr10.connected)
    }
}
