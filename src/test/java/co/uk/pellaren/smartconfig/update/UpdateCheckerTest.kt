/*
 * Tests UpdateChecker's version order and its profile sync against a local UpdateServer that
 * serves an index and files. It also tests the update report BleViewModel shows when the phone is
 * offline or the server cannot be reached. Profile files land in ProfileLoader's download
 * directory, and ProfileMatcher is invalidated so its version lists include them.
 */
package co.uk.pellaren.smartconfig.update

import android.app.Application
import co.uk.pellaren.smartconfig.ble.BleViewModel
import co.uk.pellaren.smartconfig.profile.ProfileLoader
import co.uk.pellaren.smartconfig.profile.ProfileMatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Phone
import stubs.UpdateServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Test fun versionsCompareAsNumbersPartByPart() {
        // Each dotted part is compared as a number: 10 > 9 and 01 > 00. In "2" against "1.99" the
        // first part decides. "1.0" equals "1.00", so neither is newer.
        assertTrue(UpdateChecker.isNewer("1.10", "1.9"))
        assertTrue(UpdateChecker.isNewer("1.01", "1.00"))
        assertTrue(UpdateChecker.isNewer("2", "1.99"))
        assertFalse(UpdateChecker.isNewer("1.0", "1.00"))
        assertFalse(UpdateChecker.isNewer("1.00", "1.01"))
    }

    /** Only profiles of known products the app has neither shipped nor downloaded are fetched, once. */
    @Test fun syncDownloadsOnlyMissingProfilesOfKnownProducts() = UpdateServer("1.00", mapOf(
        "xCR10_v600.json" to "{}", "xCR10_v610.json" to "{\"v\":610}", "xZZ99_v100.json" to "{}", "readme.json" to "{}",
    )).use { server ->
        server.attachTo(app)
        ProfileMatcher.invalidate()
        // A name in the index with no file on the server is neither reported nor saved.
        File(server.dir, "profiles/index.txt").appendText("xDI21_v100.json\n") // listed, but not on the server
        // Only v610 is fetched: v600 is bundled, xZZ99 is not a known product, and readme.json is
        // not a profile name.
        assertEquals(listOf("xCR10_v610.json"), UpdateChecker.syncProfiles(app))
        assertEquals(listOf("xCR10_v610.json"), ProfileLoader.downloadDir(app).list()!!.toList())
        assertEquals("{\"v\":610}", File(ProfileLoader.downloadDir(app), "xCR10_v610.json").readText())
        // Bundled 600 and downloaded 610 are merged, ascending.
        assertEquals(listOf(600, 610), ProfileMatcher.availableVersions(app)["xCR10"])
        // A second sync fetches nothing, and the server saw the file requested only once.
        assertEquals(emptyList<String>(), UpdateChecker.syncProfiles(app))
        assertEquals(1, server.requests.count { it == "/profiles/xCR10_v610.json" })
        server.close()
        // With the server closed, sync and the app version check return null, which differs from
        // the empty list that means up to date.
        assertNull(UpdateChecker.syncProfiles(app))
        assertNull(UpdateChecker.serverAppVersion(app))
    }

    /** The manual report says when the phone is offline and when the server cannot be reached; no prompt then. */
    @Test fun manualReportWhenOfflineOrServerUnreachable() {
        // Builds a fresh ViewModel, starts the check and polls up to 100 times, each with a 200 ms
        // sleep for the background work and a 200 ms settle of the main thread. Whenever a report
        // appears it asserts that no new app version was offered.
        fun report(): String? {
            val vm = BleViewModel(app)
            vm.checkForUpdates()
            repeat(100) { vm.updateReport.value?.let { assertNull(vm.newAppVersion.value); return it }; Thread.sleep(200); Phone.settle(200) }
            return null
        }
        assertEquals("No internet connection. Updates cannot be checked.", report())
        // The server is attached and then closed by use, so the phone appears online but the
        // server cannot be reached.
        UpdateServer("1.01", emptyMap()).use { it.attachTo(app) }
        assertEquals("App: the server could not be reached.\n\nDevice profiles: the server could not be reached.", report())
    }
}
