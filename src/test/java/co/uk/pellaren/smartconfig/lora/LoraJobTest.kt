/*
 * Runs the LoRaWAN Configuration screen end to end against SC-CR10, then checks that SC-DI20 does
 * not offer it. The test picks new values, makes the controller refuse one register to see the
 * partial-write message, puts it back and writes again, then restarts the controller to see which
 * values it kept. shown polls the screen for up to 15 s of settled time, and tap waits for each
 * label that way before tapping it.
 */
package co.uk.pellaren.smartconfig.lora

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import com.pelnelio.bgxempty.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BleControllers
import stubs.Phone

@RunWith(RobolectricTestRunner::class)
class LoraJobTest {
    private fun shown(text: String): Boolean {
        repeat(30) { if (text in Phone.texts()) return true; Phone.settle(500) }
        return false
    }
    private fun tap(vararg labels: String) = labels.forEach { shown(it); Phone.tap(it) }

    @Test fun changesWritesAndStoresLoraSettings() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        val cr10 = BleControllers.attach().first().controller
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // 5 min -> 10 min (847), join retry 30 -> 45 s (846), 60 -> 120 mins and rejoin 3 -> 7 (both in 876)
        tap("SCAN", "Scan For Devices", "Connect", "View", "[Menu]", "LoRaWAN Configuration",
            "5 min", "10 min", "30", "45", "60 mins", "120 mins", "3", "7")
        // the controller refuses 846 for now: the rest is written, nothing is stored, the choice stays for a retry
        val joinRetry = cr10.p.remove(846)!!
        tap("Write")
        assertTrue(Phone.texts().toString(), shown("Not confirmed by the device: Join Retry Interval") &&
            shown("The other settings were written but not stored permanently yet. Press Write to try the rest again."))
        // Only three writes went out: 6 to 0x34F (847), 0x2D (45) to 0x34E (846) and 0x27 to 0x36C
        // (876), with no store write after them.
        assertEquals(listOf(">P034F00000006#", ">P034E0000002D#", ">P036C00000027#"), cr10.received.filter { it.startsWith(">P") })
        cr10.p[846] = joinRetry
        tap("Write")
        assertTrue(Phone.texts().toString(), shown("Settings written to the device and stored in its permanent memory."))
        // restart the controller: it keeps only what was stored (811)
        cr10.receive(">P032A00000001#")
        // After the restart the controller holds 6 at 847, 45 at 846, 0x27 at 876 and 0x08 at 878.
        assertEquals(listOf(6L, 45L, 0x27L, 0x08L), listOf(847, 846, 876, 878).map { cr10.p[it] })
        // SC-DI20's type has no LoRa: its Groups menu does not offer the screen
        tap("[Back]", "[Back]", "SCAN", "xPress Framework", "SCAN", "Scan For Devices", "Connect", "View", "[Menu]")
        // A text ending in xDI20_v410.json shows the DI20 profile is loaded, so the missing menu
        // entry does not come from a failed connection.
        assertEquals(Phone.texts().toString(), listOf(true, false),
            listOf(Phone.texts().any { it.endsWith("xDI20_v410.json") }, "LoRaWAN Configuration" in Phone.texts()))
    }
}
