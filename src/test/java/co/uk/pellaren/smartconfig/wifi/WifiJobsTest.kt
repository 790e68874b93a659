package co.uk.pellaren.smartconfig.wifi

import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import co.uk.pellaren.smartconfig.ble.BleViewModel
import com.pelnelio.bgxempty.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Phone
import stubs.WifiModule

/** Connect To Wifi, the Wi-Fi card and the module settings, from MainActivity against the Wi-Fi module stand-in (its xDI20 controller behind it). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class WifiJobsTest {
    private lateinit var module: WifiModule
    private lateinit var vm: BleViewModel

    @Before fun start() {
        // Each test has a new Application; the ViewModel factory keeps the first one it was given (a static).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        module = WifiModule.attach()
        vm = ViewModelProvider(Robolectric.buildActivity(MainActivity::class.java).setup().get())[BleViewModel::class.java]
        Phone.settle()
    }

    // The hotspot request is the app's, across activities: let it go, and let the screen take it in (a dispatch
    // of Compose's left in the main looper when the test ends is dropped, and Compose would wait for it for ever).
    @After fun stop() {
        vm.wifi.disconnect()
        Phone.settle()
        module.close()
    }

    private fun waitFor(text: String) {
        repeat(60) { if (Phone.texts().any { text in it }) return; Phone.settle(500) }
        throw AssertionError("'$text' not shown: ${Phone.texts()}")
    }

    private fun openConnectDialog() {
        Phone.tap("SCAN")
        Phone.tap("Connect To Wifi")
    }

    @Test fun connectToWifiJoinsTheHotspotByItsIdAndAdoptsTheModule() {
        openConnectDialog()
        assertTrue(module.ssid in Phone.texts())
        Phone.tap("Wi-Fi Settings")
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
        Phone.type("Module ID (6 hex digits)", "a1b2c3")
        Phone.tap("Join Pellaren_xCR1_A1B2C3")
        waitFor("Status: Connected")
        assertFalse("Connect To Wifi" in Phone.texts())
        assertTrue(module.requests.first().startsWith("GET /status"))
    }

    @Test fun wifiCardIdentifiesOverTheBridgeOpensTheConfigurationAndDisconnects() {
        openConnectDialog()
        Phone.tap(module.ssid)
        waitFor("Device type: xDI20")
        assertTrue(Phone.texts().containsAll(listOf("Link: TCP bridge", "Firmware: 4.10")))
        assertEquals(listOf(">s0007#", ">s0008#", ">p0334#"), module.controller.received.take(3))
        assertTrue(module.requests.none { it.contains("/flex") })
        Phone.tap("View")
        waitFor("Connection over TCP bridge active (Wi-Fi)")
        Phone.tap("[Back]")
        Phone.tap("Disconnect")
        waitFor("No devices yet.")
        assertTrue(Phone.texts().none { "does not answer" in it })
    }

    @Test fun moduleSettingsJoinTheRouterSaveTheCloudAndRestart() {
        openConnectDialog()
        Phone.tap(module.ssid)
        waitFor("Device type: xDI20")
        Phone.tap("Wi-Fi Settings")
        Phone.type("SSID", "Office")
        Phone.type("Router Password", "office-pass-42")
        Phone.tap("Send To Module")
        waitFor("Connected to Office")
        // the password the module joined with is remembered for the last SSID
        Phone.tap("[Back]")
        Phone.tap("Wi-Fi Settings")
        Phone.tap("Use Last SSID (Office)")
        Phone.tap("Show")
        assertTrue(Phone.texts().containsAll(listOf("Office", "office-pass-42")))
        Phone.tap("MQTT")
        Phone.type("Host", "broker.example")
        Phone.type("Topic Prefix", "site1")
        Phone.tap("Save Cloud Settings")
        waitFor("Connected to MQTT")
        assertTrue(module.requests.any { it == "POST /config mode=generic&mqttHost=broker.example&mqttPort=1883&mqttTls=false&mqttUser=&topicPrefix=site1" })
        Phone.tap("Restart Module")
        waitFor("Restart sent, the module restarts.")
    }
}
