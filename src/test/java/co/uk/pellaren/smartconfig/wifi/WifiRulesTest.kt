package co.uk.pellaren.smartconfig.wifi

import co.uk.pellaren.smartconfig.ble.BleEvent
import co.uk.pellaren.smartconfig.ble.WifiFlexTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Phone
import stubs.WifiModule
import stubs.WifiRadio

/** The rules the Wi-Fi module screens rest on, against the module stand-in over /flex (no bridge). */
@RunWith(RobolectricTestRunner::class)
class WifiRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = WifiModule.attach(bridge = false)
    /**
     * SupervisorJob keeps one failed launch from cancelling the others; Dispatchers.Main work runs
     * only when the main looper is advanced.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val wifi = WifiDeviceManager(app, scope)

    @After fun stop() {
        wifi.disconnect()
        scope.cancel()
        module.close()
    }

    /**
     * Polls up to 100 rounds of 500 ms app time, about 50 s; with realTime off each round sleeps
     * only 5 × 15 ms of real time.
     */
    private fun settleUntil(done: () -> Boolean) {
        repeat(100) { if (done()) return; Phone.settle(500) }
        throw AssertionError("timed out")
    }

    @Test fun flexWaitsOutABusyModuleAndTakesOnlyItsOwnSeq() = runBlocking {
        // a command the controller leaves unanswered keeps the module busy (409), then fails
        module.controller.answering = false
        val silent = async(Dispatchers.IO) { wifi.flex(">p0334#") }
        // Controller.received records commands even while answering is off, so this loop ends once
        // the silent command has reached the controller.
        while (module.controller.received.isEmpty()) delay(10)
        module.controller.answering = true
        assertEquals("<s000732494478", wifi.flex(">s0007#"))
        // The unanswered command must come back null, while the later one still got its own reply.
        assertNull(silent.await())
    }

    @Test fun operationsEndWhenStatusConfirmsThem() {
        // Adoption must succeed first; the operations below act on the adopted module.
        assertTrue(runBlocking { wifi.probeAndAdopt() })
        // a wrong password: failure from the module's status, nothing remembered
        scope.launch { wifi.submitWifi("Office", "wrong") }
        settleUntil { wifi.wifiOperation.value is WifiOperation.Failure }
        assertEquals(WifiOperation.Failure("Wrong password for Office"), wifi.wifiOperation.value)
        // A failed join must leave no password stored for that network.
        assertNull(wifi.credentials.password("Office"))
        scope.launch { wifi.submitWifi("Office", "office-pass-42") }
        settleUntil { wifi.wifiOperation.value is WifiOperation.Success }
        assertEquals("office-pass-42", wifi.credentials.password("Office"))
        // a rejected POST fails at once; an accepted one waits for the channel to connect
        val tb = listOf("tbHost" to "tb.example", "tbPort" to "8883", "tbTls" to "true")
        runBlocking { wifi.submitCloud(WifiCloudMode.THINGSBOARD, tb) }
        // Without tbAccessToken the failure is already set when submitCloud returns.
        assertEquals(WifiOperation.Failure("Access token missing"), wifi.cloudOperation.value)
        runBlocking { wifi.submitCloud(WifiCloudMode.THINGSBOARD, tb + ("tbAccessToken" to "tok")) }
        // An accepted POST reports Working at once; Success comes only after settling.
        assertEquals(WifiOperation.Working("Connecting to ThingsBoard..."), wifi.cloudOperation.value)
        settleUntil { wifi.cloudOperation.value is WifiOperation.Success }
        assertEquals(WifiCloudMode.THINGSBOARD, wifi.status.value?.cloudMode)
    }

    @Test fun flexTransportFramesRepliesAndQueuesACommandOnce() {
        val transport = WifiFlexTransport(wifi, scope)
        val got = mutableListOf<String>()
        scope.launch { transport.events.collect { if (it is BleEvent.DataReceived) got += it.text } }
        // Before probeAndAdopt there is no module to send to, so send returns false.
        assertFalse(transport.send("wifi", ">p0334#"))
        runBlocking { wifi.probeAndAdopt() }
        assertTrue(transport.send("wifi", ">p0334#") && transport.send("wifi", ">p0334#"))
        settleUntil { got.isNotEmpty() }
        // The extra settle gives a duplicate reply time to arrive, so the single-element list
        // below proves there was only one.
        Phone.settle()
        assertEquals(listOf("<p03340000019A#"), got)
        assertEquals(1, module.requests.count { it.startsWith("POST /flex") })
    }

    @Test fun formBodyAndHotspotNames() {
        // Spaces become %20 rather than '+', '~' stays as is, and 'ü' becomes its two UTF-8 bytes.
        assertEquals("ssid=My%20Net&password=p%40ss%2F%C3%BC~", WifiDeviceManager.formBody(listOf("ssid" to "My Net", "password" to "p@ss/ü~")))
        assertTrue(WifiHotspot.isValidSuffix(" a1b2c3 "))
        assertFalse(WifiHotspot.isValidSuffix("a1b2c") || WifiHotspot.isValidSuffix("a1b2cg"))
        assertEquals("Pellaren_xCR1_A1B2C3" to "iOT_A1B2C3", WifiHotspot.ssidFor("a1b2c3") to WifiHotspot.passwordFor("a1b2c3"))
        assertEquals("Office", WifiHotspot.suffixOf("Office"))
        // only module hotspots are listed, once each, sorted
        val others = listOf("HomeNet", "Pellaren_xCR1_ZZ0000", "Pellaren_xCR1_0000AA", "Pellaren_xCR1_0000AA").map {
            object : WifiRadio.Hotspot { override val ssid = it; override val passphrase = "x" }
        }
        others.forEach(WifiRadio::inRange)
        try {
            assertEquals(listOf("Pellaren_xCR1_0000AA", module.ssid), WifiHotspot.scan(app))
        } finally {
            // The hotspots are removed even if the assertion fails, so later tests do not see
            // them.
            others.forEach(WifiRadio::outOfRange)
        }
    }
}
