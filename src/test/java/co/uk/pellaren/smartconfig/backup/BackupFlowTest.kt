/*
 * Drives BackupFlow directly, with no screens, against a DeviceModel built on a one-point profile
 * and a BleDevice the test can swap. The Unconfined scope runs launched work inline, so each
 * call's outcome can be read from flow.ui right after it. The test walks the refusal paths: a
 * backup while identifying, a restore of another device type, bad imports, and the limit of 20
 * stored backups.
 */
package co.uk.pellaren.smartconfig.backup

import co.uk.pellaren.smartconfig.ble.BleDevice
import co.uk.pellaren.smartconfig.ble.ConnectionState
import co.uk.pellaren.smartconfig.ble.ScannerFramework
import co.uk.pellaren.smartconfig.device.DeviceModel
import co.uk.pellaren.smartconfig.profile.DeviceProfile
import co.uk.pellaren.smartconfig.profile.ProfileAddress
import co.uk.pellaren.smartconfig.profile.ProfileGroup
import co.uk.pellaren.smartconfig.profile.ProfilePoint
import co.uk.pellaren.smartconfig.protocol.DeviceSession
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackupFlowTest {
    private val store = BackupStore(RuntimeEnvironment.getApplication())
    private fun profile(value: String) = DeviceProfile(name = "xCR10_v600", Group = listOf(ProfileGroup(name = "Settings",
        Point = listOf(ProfilePoint(name = "Setpoint", Type = "SetValue", Address = ProfileAddress("200"), presentValue = value)))))
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val model = DeviceModel(profile(""), "xCR10_v600.json", "xCR10", DeviceSession { false }, scope)
    /**
     * reading = true is what makes the first startBackup refuse; the field is var so the test can
     * later copy it with reading = false.
     */
    private var device = BleDevice("AA:BB", "SC-CR10", -50, ScannerFramework.NORDIC_UART, ConnectionState.READY, reading = true)
    private val flow = BackupFlow(scope, store, { model }, { device })

    /**
     * Both helpers cast, so a call throws ClassCastException when ui holds another state, which
     * makes each assertion also check the kind of UI shown.
     */
    private fun message() = (flow.ui.value as BackupUi.Message).let { it.title + ": " + it.text }
    private fun note() = (flow.ui.value as BackupUi.RestoreList).note

    @Test fun refusals() {
        flow.startBackup() // still identifying
        assertEquals("Not connected", message().substringBefore(':'))
        flow.selectRestore(BackupMeta(deviceType = "xDI20"))
        assertEquals("Restore: Cannot restore xDI20 to xCR10.", message())
        flow.importBackup("x.json", "not json")
        assertEquals("The file is not a SmartConfig profile.", note())
        flow.importBackup("x.json", "{}")
        assertEquals("The file is not a SmartConfig profile.", note())
        // A valid profile whose only point has a blank presentValue parses but carries nothing to
        // import.
        flow.importBackup("x.json", Gson().toJson(profile("")))
        assertEquals("The file has no values.", note())
        assertEquals(0, store.list().size)

        // Twenty saved backups reach the limit; clearing reading next lets startBackup pass the
        // connection check, so the limit refusal is what shows.
        repeat(20) { store.save(BackupMeta(name = "b$it"), "{}") }
        device = device.copy(reading = false)
        flow.startBackup()
        assertEquals(true, message().startsWith("Backup: The number of backups has reached the limit of 20."))
        // E6 gives the import a value, so it is refused for the limit rather than for an empty
        // file, and the count stays at 20.
        flow.importBackup("x.json", Gson().toJson(profile("E6")))
        assertEquals("Limit of 20 backups reached. Delete one first.", note())
        assertEquals(20, store.list().size)
    }
}
