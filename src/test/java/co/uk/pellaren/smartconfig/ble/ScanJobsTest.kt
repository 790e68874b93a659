/*
 * Checks the scan flow through the UI: the runtime permission request, the request to enable
 * Bluetooth, the countdown, stopping, one automatic fallback to the other framework when nothing
 * is found, and how the chosen framework limits what is found. SC-CR10 is only found on Nordic
 * UART and SC-DI20 only on xPress. The countdown asserts rest on settled time.
 */
package co.uk.pellaren.smartconfig.ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import com.pelnelio.bgxempty.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import stubs.BleControllers
import stubs.Phone

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ScanJobsTest {
    private fun texts() = Phone.texts()

    /** Permission step, Bluetooth-on step, 10 s countdown finding the Nordic controller only, STOP. */
    @Test fun scanAsksPermissionAndBluetoothThenCountsDownUntilStop() {
        // Unlike BleStart.start, nothing is granted and Bluetooth stays off, so both setup steps
        // of the scan must appear.
        BleControllers.attach()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Phone.tap("SCAN")
        Phone.tap("Scan For Devices")
        // The last permission request must ask for scan and connect together.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), asked.requestedPermissions.toList())
        shadowOf(BleStart.app).grantPermissions(*asked.requestedPermissions)
        // The result is passed to the activity by hand; the grant just above makes the permission
        // check after it pass.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        Phone.settle()
        // Once permitted, the app asks to turn Bluetooth on; the adapter is enabled before
        // RESULT_OK is delivered so the scan can start.
        val enable = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.action)
        shadowOf((BleStart.app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null)
        Phone.settle(2000)
        // Two settled seconds into the 10 s scan show the [8s] countdown.
        assertTrue(texts().toString(), "STOP" in texts() && "Scanning (Nordic) [8s]" in texts())
        assertTrue("SC-CR10" in texts() && "SC-DI20" !in texts())
        Phone.tap("STOP")
        assertTrue("SCAN" in texts() && texts().none { it.startsWith("Scanning") })
    }

    /** Nothing found -> one automatic scan on the other framework, then a notice; a found device ends it. */
    @Test fun emptyScanFallsBackOnceToTheOtherFramework() {
        // The list is named none because every peripheral is powered off next.
        val (_, none) = BleStart.start()
        none.forEach { it.powerOff() }
        Phone.tap("SCAN"); Phone.tap("Scan For Devices")
        // By 9.5 s the empty Nordic scan has given way to an xPress scan still showing its full 10
        // s.
        Phone.settle(9500)
        assertTrue(texts().toString(), "No devices found on Nordic UART. Scanning xPress Framework…" in texts())
        assertTrue("Scanning (xPress) [10s]" in texts())
        // The fallback runs once: when xPress also finds nothing, a notice names both frameworks
        // and SCAN returns.
        Phone.settle(10000)
        assertTrue(texts().toString(), "No devices found on xPress or Nordic UART" in texts() && "SCAN" in texts())
        // a new manual scan may fall back again: it finds SC-DI20 on xPress after Nordic UART found nothing
        none.single { it.name == BleControllers.DI20 }.powerOn()
        Phone.tap("SCAN"); Phone.tap("Scan For Devices")
        Phone.settle(10000)
        assertTrue(texts().toString(), "SC-DI20" in texts() && "Type: xPress BLE" in texts())
        // A found device ends the fallback, so a further 10 s shows neither a notice nor a running
        // scan.
        Phone.settle(10000)
        assertFalse(texts().any { it.startsWith("No devices found") || it.startsWith("Scanning") })
    }

    /** The framework menu offers Nordic UART and xPress (not Wi-Fi); the choice decides what a scan finds. */
    @Test fun selectedFrameworkDecidesWhatIsFound() {
        BleStart.start()
        Phone.tap("SCAN")
        assertTrue(texts().toString(), "xPress Framework" in texts() && "Wi-Fi" !in texts())
        Phone.tap("xPress Framework")
        // Hint texts have a line before a newline, so only the part after the first newline is
        // compared.
        assertTrue(texts().toString(), "Tap SCAN to search for xPress Framework devices." in texts().map { it.substringAfter('\n') })
        Phone.tap("SCAN"); Phone.tap("Scan For Devices")
        Phone.settle(1000)
        // Only the xPress controller is listed, and the countdown carries the xPress label.
        assertTrue(texts().toString(), "SC-DI20" in texts() && "SC-CR10" !in texts() && "Scanning (xPress) [8s]" in texts())
    }
}
