package co.uk.pellaren.smartconfig.ble

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BleControllers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TransportRulesTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Six reads in one line (42 characters + CR LF): Nordic UART writes 20-byte pieces; xPress switches the module to
     *  credit, switches it to stream mode, and writes no more than the module's credit (8 bytes here) before it gives more. */
    @Test fun chunksAndCredits() {
        BleStart.phoneReady()
        val (cr10, di20) = BleControllers.attach()
        di20.receiveCredit = 8
        val nordic = NordicUartTransport(BleStart.app)
        val xpress = XpressTransport(BleStart.app)
        val replies = mutableListOf<String>()
        for (t in listOf(nordic, xpress)) CoroutineScope(Dispatchers.Main).launch {
            t.events.collect { if (it is BleEvent.DataReceived) replies += it.text }
        }
        nordic.connect(BleControllers.CR10_ADDRESS)
        xpress.connect(BleControllers.DI20_ADDRESS)
        idle()
        val line = (100..105).joinToString("") { ">p%04X#".format(it) }
        nordic.send(BleControllers.CR10_ADDRESS, line)
        xpress.send(BleControllers.DI20_ADDRESS, line)
        idle()
        fun sizes(w: List<String>) = w.filter { it.startsWith("RX:") }.map { it.length - 3 }
        assertEquals(listOf(20, 20, 4), sizes(cr10.writes))
        assertEquals(listOf(8, 8, 8, 8, 8, 4), sizes(di20.writes))
        assertEquals(listOf("TX:00FF7F", "MODE:01"), di20.writes.filter { it.startsWith("MODE") || it.startsWith("TX:00") })
        assertEquals(12, replies.size)
        assertEquals("<p0064000000D7#", replies.first())
    }
}
