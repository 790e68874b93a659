/*
 * Starts MainActivity and, once the UI settles, expects the empty overview: a SCAN button and a
 * "No devices yet." hint.
 */
package co.uk.pellaren.smartconfig

import com.pelnelio.bgxempty.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.Phone

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun startsOnTheOverview() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Settling lets pending frames and posted work run before the screen texts are read.
        Phone.settle()
        assertTrue(Phone.texts().toString(), "SCAN" in Phone.texts() && Phone.texts().any { it.startsWith("No devices yet.") })
    }
}
