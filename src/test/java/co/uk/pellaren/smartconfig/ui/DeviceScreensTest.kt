/*
 * Compose UI tests of the device screens, run on a fixed 411×891 dp screen at xxhdpi.
 * BleStart.openCr10 opens a session to a simulated CR10 controller; the test changes its register
 * map p and its answering flag to drive the screens. One test covers moving from groups to
 * sub-menus to points, with settable points read once and refreshed on demand, and live points
 * polled and shown in bold when they change. Another covers the connection strip's Connect and
 * Retry. A third covers the custom view picker with its limit of 15 points.
 */
package co.uk.pellaren.smartconfig.ui

import android.widget.Toast
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import co.uk.pellaren.smartconfig.ble.BleStart
import co.uk.pellaren.smartconfig.profile.ProfileLoader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.Phone
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DeviceScreensTest {
    private fun texts() = Phone.texts()
    /**
     * Finds the node by its label and calls its GetTextLayoutResult semantics action to get the
     * one laid-out text. It is true when that text is SemiBold, the weight a changed value is
     * drawn in.
     */
    private fun bold(label: String) = mutableListOf<TextLayoutResult>().also {
        Phone.find(label)!!.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(it)
    }.single().layoutInput.style.fontWeight == FontWeight.SemiBold

    /** Groups -> sub-menus -> points; a register the firmware lacks; live polling, changes in bold; Refresh. */
    @Test fun groupsSubMenusPointsPollingAndRefresh() {
        // a downloaded copy of the profile adds two groups without id that share a name
        val ctx = RuntimeEnvironment.getApplication()
        // The bundled profile is read, two groups with only the name "Notes" are added, and the
        // result is saved as a downloaded file of the same name. "Notes" then shows on the group
        // list, proving the downloaded copy is the one loaded.
        val json = JSONObject(ctx.assets.open("profiles/xCR10_v600.json").reader().readText())
        repeat(2) { json.getJSONArray("Group").put(JSONObject().put("name", "Notes")) }
        val copy = File(ProfileLoader.downloadDir(ctx).apply { mkdirs() }, "xCR10_v600.json").apply { writeText(json.toString()) }
        val cr10 = BleStart.openCr10().controller
        // Deleted once the controller is open, so the file does not stay in the download
        // directory.
        copy.delete()
        assertTrue(texts().toString(), texts().containsAll(listOf("GROUPS", "LIVE VIEW", "Settings", "Communications", "###Service", "Notes")))
        Phone.tap("Settings")
        assertTrue(texts().toString(), texts().containsAll(listOf("SETTINGS", "Control", "Alarms")))
        Phone.tap("Alarms")
        // "n/a" is shown for the Low Alarm register, which the firmware lacks.
        assertTrue(texts().toString(), texts().containsAll(listOf("High Alarm (%RH)", "80.0", "Alarm Relay", "Enabled", "Low Alarm (%RH)", "n/a")))
        Phone.tap("[Back]"); Phone.tap("Control")
        assertTrue(texts().toString(), "80" in texts())
        // settable points are read once; Refresh reads them again
        cr10.p[203] = 90
        Phone.settle(3000)
        assertTrue("80" in texts())
        Phone.tap("[Refresh]")
        assertTrue(texts().toString(), "90" in texts() && "80" !in texts())
        Phone.tap("[Back]"); Phone.tap("[Back]"); Phone.tap("LIVE VIEW")
        Phone.settle(3000)
        // Live points are polled, and a value not yet changed is drawn at normal weight.
        assertTrue(texts().toString(), "21.5" in texts() && !bold("21.5"))
        // 230 shows as 23.0 on screen.
        cr10.p[100] = 230
        // read within one poll cycle, then bold for 2 s (Compose's delay runs on wall-clock time here)
        repeat(60) { if ("23.0" !in texts()) Phone.settle(100) }
        // Only the changed value is bold; 45.3, left unchanged, is not.
        assertTrue(texts().toString(), bold("23.0") && !bold("45.3"))
    }

    /** The connection strip offers Connect when the link is down and Retry when the controller does not answer. */
    @Test fun connectionStripConnectsAndRetries() {
        val cr10 = BleStart.openCr10().controller
        Phone.tap("LIVE VIEW"); Phone.tap("[Menu]"); Phone.tap("Disconnect")
        assertTrue(texts().toString(), "Bluetooth: Disconnected" in texts() && "Connect" in texts())
        // The link stays up but the controller is silent, so five seconds are allowed for the
        // session's retries to run out.
        cr10.answering = false
        Phone.tap("Connect"); Phone.settle(5000)
        assertTrue(texts().toString(), "Bluetooth: Connected, device does not answer" in texts() && "Retry" in texts())
        cr10.answering = true
        Phone.tap("Retry"); Phone.settle(1000)
        // After Retry the live value is read again, which shows the session works once more.
        assertTrue(texts().toString(), "Bluetooth: Connected" in texts() && "Reconnected" in texts() && "21.5" in texts())
    }

    /** Custom view of the LIVE group: pick at most 15 points, Save, kept when the group is opened again. */
    @Test fun customViewPicksAtMostFifteenAndKeepsThem() {
        BleStart.openCr10()
        Phone.tap("LIVE VIEW"); Phone.tap("Custom")
        assertTrue(texts().toString(), "PICK VIEW POINTS (0/15)" in texts())
        // Sixteen names, one past the limit: the last tap is refused with a toast and the count
        // stays at 15.
        val names = listOf("Temperature (°C)", "Humidity (%RH)", "CO2 (ppm)", "Output 1 (%)", "Output 2 (%)", "Relay 1",
            "Relay 2", "Alarm State", "Supply Voltage (V)", "Pressure (hPa)", "Dew Point (°C)", "Flow (l/min)",
            "Run Time (h)", "Input 1 (mA)", "Input 2 (mA)", "Signal Quality (%)")
        names.forEach(Phone::tap)
        assertTrue(texts().toString(), "PICK VIEW POINTS (15/15)" in texts())
        assertEquals("At most 15 points", ShadowToast.getTextOfLatestToast())
        // Tapping a picked point again unpicks it, leaving 14 points to save.
        Phone.tap("Relay 2")
        Phone.tap("Save")
        assertTrue(texts().toString(), "CUSTOM VIEW" in texts() && "Relay 2" !in texts() && "Signal Quality (%)" !in texts())
        assertTrue(listOf("Temperature (°C)", "Humidity (%RH)", "Relay 1", "Alarm State").all { it in texts() })
        // Reopening the group's Custom view shows the saved choice, not the picker.
        Phone.tap("[Back]"); Phone.tap("LIVE VIEW"); Phone.tap("Custom")
        assertTrue(texts().toString(), "CUSTOM VIEW" in texts() && "Temperature (°C)" in texts() && "Relay 2" !in texts())
    }
}
