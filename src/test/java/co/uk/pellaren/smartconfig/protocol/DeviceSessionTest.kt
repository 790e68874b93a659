/*
 * Tests DeviceSession's command protocol against a scripted device: reading with retries and reply
 * reassembly, writing with confirmation and read-back, and identifying the device. session()
 * builds a send function that records each command and feeds the scripted answer back through
 * onText in 4-character pieces, so the session must rebuild replies from fragments. Returning true
 * from the send function means the command went out; DeviceSession { false } models a send that
 * fails.
 */
package co.uk.pellaren.smartconfig.protocol

import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceSessionTest {
    /** Commands sent, and a session whose device answers each command through [answer] (null: silence),
     *  delivered in 4-character fragments as a BLE link does. */
    private val sent = mutableListOf<String>()
    private fun session(answer: (String) -> String?): DeviceSession {
        // lateinit because the send lambda must call onText on the very session it is passed to.
        lateinit var s: DeviceSession
        s = DeviceSession { cmd -> sent += cmd; answer(cmd)?.chunked(4)?.forEach(s::onText); true }
        return s
    }

    @Test fun readReassemblesRetriesAndGivesUp() = runTest {
        var n = 0
        // Only the third command is answered, behind two noise characters. 820 is 0x334, and the
        // value 0x258 is 600, so three sends show that two silent tries were retried.
        val late = session { if (++n == 3) "zz<p0334" + "00000258#" else null }
        assertEquals(600, (late.read('p', 820) as ReadResult.Value).reply.value)
        assertEquals(3, sent.size)
        sent.clear()
        assertEquals(ReadResult.NoReply, session { null }.read('s', 7))
        // Silence on every try gives NoReply after exactly three identical sends; register 7 is
        // padded to four hex digits.
        assertEquals(listOf(">s0007#", ">s0007#", ">s0007#"), sent)
        // A reply starting with '?' is reported as Unknown rather than retried as silence.
        assertEquals(ReadResult.Unknown, session { "?p#" }.read('p', 999))
        assertEquals(ReadResult.NoReply, DeviceSession { false }.read('p', 1))
    }

    @Test fun writeConfirmsMismatchesRejectsAndReadsBack() = runTest {
        // Echoes the register and the eight value digits of the command back as a read reply.
        val echo = session { "<p" + it.substring(2, 14) + "#" }
        // -1 written narrow becomes the 16-bit 0000FFFF; a write uses uppercase P, 800 as 0320,
        // then eight hex digits.
        assertEquals(WriteResult.Confirmed("0000FFFF"), echo.write(800, -1, wide = false))
        assertEquals(">P03200000FFFF#", sent.last())
        // The device reports 5 instead of 4, and Mismatch carries the value the device holds.
        assertEquals(WriteResult.Mismatch("00000005"), session { "<p032000000005#" }.write(800, 4, wide = false))
        assertEquals(WriteResult.Rejected, session { "?P#" }.write(800, 4, wide = false))
        // write replies lost: the read-back decides
        assertEquals(WriteResult.Confirmed("00000004"), session { if (it.startsWith(">p")) "<p032000000004#" else null }.write(800, 4, wide = false))
        assertEquals(WriteResult.Mismatch("00000009"), session { if (it.startsWith(">p")) "<p032000000009#" else null }.write(800, 4, wide = false))
        assertEquals(WriteResult.NoReply, session { null }.write(800, 4, wide = false))
        // wide values compare all 32 bits
        assertEquals(WriteResult.Mismatch("0001FFFF"), session { "<p03200001FFFF#" }.write(800, 0xFFFF, wide = true))
    }

    @Test fun identifyDecodesTypeAndFirmware() = runTest {
        // Type comes from system registers 7 and 8, and firmware from p820 (0x334), where 0x258 =
        // 600.
        val regs = mapOf(">s0007#" to "<s000732494478#", ">s0008#" to "<s000800000030#", ">p0334#" to "<p033400000258#")
        assertEquals(DeviceIdentity("xDI20", 600), session { regs[it] }.identify())
        // Without a firmware reply the type is still known and the firmware is null; without
        // register 8 there is no identity at all.
        assertEquals(DeviceIdentity("xDI20", null), session { if (it == ">p0334#") null else regs[it] }.identify())
        assertEquals(null, session { if (it == ">s0008#") null else regs[it] }.identify())
    }
}
