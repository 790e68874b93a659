/*
 * Runs the backup features end to end through the UI. Before each test it grants Bluetooth
 * permissions, powers on SC-CR10 from BleControllers, starts MainActivity, connects and opens the
 * device's Groups screen. Tests tap labelled controls through Phone and check the screen texts,
 * what BackupStore holds, and what the controller received or keeps in its registers. waitFor
 * polls because replies and coroutines finish over settled time. The @Before reset of the
 * ViewModel factory and the @After teardown keep one test's Application and pending work out of
 * the next.
 */
package co.uk.pellaren.smartconfig.backup

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import com.pelnelio.bgxempty.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BleControllers
import stubs.BlePeripheral
import stubs.Controller
import stubs.Documents
import stubs.Phone

/** Backup, restore, export and import from the device screens of the controller stand-in SC-CR10 (xCR10, fw 600). */
@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class BackupJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val store = BackupStore(app)
    private lateinit var peripheral: BlePeripheral
    private lateinit var cr10: Controller
    private val started = Robolectric.buildActivity(MainActivity::class.java)
    private val activity: Activity get() = started.get()

    /**
     * Polls up to 40 times with 500 ms settled between checks, so a text has about 20 s to appear
     * before the test fails listing everything shown.
     */
    private fun waitFor(text: String) {
        repeat(40) { if (Phone.texts().any { text in it }) return; Phone.settle(500) }
        error("'$text' not shown: ${Phone.texts()}")
    }
    private fun taps(vararg labels: String) = labels.forEach(Phone::tap)

    @Before fun openTheDevice() {
        // Each test has a new Application; the ViewModel factory keeps the first one it was given (a static).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        // single() fails unless attach returns exactly one peripheral.
        peripheral = BleControllers.attach(BleControllers.CR10).single()
        cr10 = peripheral.controller
        Documents.attach()
        started.setup()
        taps("SCAN", "Scan For Devices")
        waitFor(BleControllers.CR10)
        taps("STOP", "Connect")
        waitFor("View")
        Phone.tap("View")
        waitFor("GROUPS")
    }

    /** Closed and settled, so nothing of it is left pending for the next test (Compose's frame dispatch is static). */
    @After fun closeTheApp() { started.pause().stop().destroy(); peripheral.powerOff(); Phone.settle() }

    /**
     * Opens Save backup and waits for the default name xCR10_Addr1 in the dialog; without a name
     * argument that default is kept.
     */
    private fun backUp(name: String? = null) {
        taps("[Menu]", "Save backup")
        waitFor("xCR10_Addr1")
        name?.let { Phone.type("Name", it) }
        Phone.tap("Save")
        waitFor("Backup saved")
    }

    /** Read every backup item, name it, saved with the comms values. */
    @Test fun backUpTheDevice() {
        backUp("Site A/1")
        // The slash is dropped from the typed name, so Site A/1 is stored as Site A1.
        assertTrue(Phone.texts().toString(), "Site A1\n16 values stored." in Phone.texts())
        val meta = store.list().single()
        assertEquals(listOf("Site A1", "xCR10", "xCR10_v600", 600, "1", "19200", "None", "1"), with(meta) {
            listOf(name, deviceType, profileName, version, address, altitude, atmosphere, sensorRange) })
        val values = store.loadProfile(meta.id).Group.flatMap { it.Point }.associate { it.register to it.presentValue }
        // Stored values are hex strings by register: 000000DC is 220 at 200, 800 holds 1, and 299
        // is kept with a blank value.
        assertEquals(listOf("000000DC", "00000001", ""), listOf(values[200], values[800], values[299]))
    }

    /** Restore with the Communications opt-in (written, stored, restarted, reported), then delete. */
    @Test fun restoreABackupAndDeleteIt() {
        backUp()
        Phone.tap("OK")
        // Changing 200 and 800 after the backup lets the test prove the restore wrote both back.
        cr10.p[200] = 250; cr10.p[800] = 9 // changed on the device since
        // Ticking the address and serial option adds the communications registers such as 800 to
        // the restore.
        taps("[Menu]", "Restore from backup", "xCR10_Addr1", "Also restore address and serial settings (baud rate, parity, stop bits)", "Restore")
        waitFor("Restore finished")
        assertTrue(Phone.texts().toString(), "15 of 15 values written to the device.\nSettings saved to permanent memory and " +
            "the device is restarting. Press Connect when it is back." in Phone.texts())
        // 220 is the backed-up 000000DC at 200, and 1 is 800's backed-up value.
        assertEquals(listOf(220L, 1L), listOf(cr10.p[200], cr10.p[800]))
        // The last two writes put 1 into 0x32B (811) and then 0x32A (810), in that order.
        assertEquals(listOf(">P032B00000001#", ">P032A00000001#"), cr10.received.takeLast(2)) // stored, restarted
        // Deleting from the restore list leaves its empty text and an empty store.
        taps("OK", "[Menu]", "Restore from backup", "[Delete backup]", "Delete")
        waitFor("There are no backups yet.")
        assertEquals(0, store.list().size)
    }

    /** The share chooser gets a content URI the receiver can read; the picked file is imported. */
    @Test fun exportAndImportABackup() {
        backUp()
        taps("OK", "[Menu]", "Restore from backup", "[Share backup file]")
        // Sharing starts a chooser that wraps an ACTION_SEND intent whose stream extra is the
        // exported file's content URI.
        val chooser = shadowOf(app).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val shared = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "application/json",
            "content://co.uk.pellaren.smartconfig.fileprovider/exports/xCR10_Addr1.json"),
            listOf(chooser.action, send.action, send.type, shared.toString()))
        // Without the read grant flag the receiving app could not open the FileProvider URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the app's own contentResolver checks that the provider really serves the
        // exported JSON.
        val json = app.contentResolver.openInputStream(shared)!!.use { it.readBytes() }
        assertTrue(String(json).contains("\"presentValue\": \"000000DC\""))

        val kept = Documents.keep("site-a.json", json) // the user keeps it on the phone and picks it later
        Phone.tap("[Load a saved backup file]")
        val picker = shadowOf(app).nextStartedActivity
        assertEquals(listOf("application/json"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        // The picker result is delivered to the activity directly, as if the user had chosen the
        // kept document.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(kept))
        // The imported name is the file name without .json; type and value count come from the
        // file content.
        waitFor("Imported \"site-a\" (xCR10, 16 values).")
        assertEquals(listOf("site-a", "xCR10_Addr1"), store.list().map { it.name })
    }
}
