/*
 * Runs the update flow from MainActivity against a local UpdateServer offering app version 1.01
 * and a new xDI20 profile. The start-up check shows the update prompt and a report of downloaded
 * profiles. Update Now opens the store page, and Check for Updates from the menu then finds
 * profiles up to date. The ViewModel factory's static instance is cleared first so the activity
 * gets a ViewModel for this test's Application.
 */
package co.uk.pellaren.smartconfig.update

import android.app.Application
import android.content.Intent
import co.uk.pellaren.smartconfig.profile.MatchStatus
import co.uk.pellaren.smartconfig.profile.ProfileMatcher
import androidx.lifecycle.ViewModelProvider
import com.pelnelio.bgxempty.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Phone
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdateJobsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Polls up to 100 times, sleeping 200 ms for the network work and settling the main thread for
     * 200 ms. It matches on a substring and fails with the texts on screen.
     */
    private fun waitFor(text: String) {
        repeat(100) { if (Phone.texts().any { text in it }) return; Thread.sleep(200); Phone.settle(200) }
        error("'$text' not shown: ${Phone.texts()}")
    }

    /** The start-up check, the update prompt (Update Now, Cancel) and Check for Updates from the menu. */
    @Test fun updateChecksFromTheOverview() = UpdateServer.attach(app).use { server ->
        // Each test has a new Application; the ViewModel factory keeps the first one it was given (a static).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Cleared so matching reads the download directory of this test's Application.
        ProfileMatcher.invalidate()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("Update Available")
        waitFor("New device profiles downloaded and ready for offline use:\n  xDI20_v420")
        // The profile downloaded at start-up now gives an exact match for firmware 420.
        assertEquals(MatchStatus.EXACT to "xDI20_v420.json", ProfileMatcher.match(app, "xDI20", 420).let { it.status to it.fileName })
        assertTrue("A new version (1.01) of SmartConfig is available. Please update from Google Play for the latest functionality." in Phone.texts())
        // OK closes the profile report; Update Now opens the store page for this app's package and
        // removes the prompt.
        Phone.tap("OK")
        Phone.tap("Update Now")
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://play.google.com/store/apps/details?id=${app.packageName}", store.action to store.dataString)
        assertFalse("Update Available" in Phone.texts())

        Phone.tap("[Main Menu]")
        Phone.tap("Check for Updates")
        // The manual check still reports the newer app, but profiles are up to date because the
        // start-up check already downloaded them.
        waitFor("App: version 1.01 is available (you have 1.00).\n\nDevice profiles: up to date.")
        Phone.tap("Cancel")
        assertFalse("Update Available" in Phone.texts())
        // Across both checks the new profile was requested only once.
        assertEquals(1, server.requests.count { it == "/profiles/xDI20_v420.json" })
    }
}
