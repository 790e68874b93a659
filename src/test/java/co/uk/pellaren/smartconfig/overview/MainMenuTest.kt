/*
 * Drives MainActivity's main menu under Robolectric through the Phone helper, which taps items by
 * their label and reads the texts on screen. The About website link and User Manual are checked by
 * the intent each one starts. The test runs two activity instances in a row. Expert Mode is
 * switched on in the first one, and the second one must still show Loaded JSON Files. A profile
 * file written to the download directory before start-up must appear in that list beside the
 * bundled ones, dated by its modification time.
 */
package co.uk.pellaren.smartconfig.overview

import android.app.Application
import android.content.Intent
import co.uk.pellaren.smartconfig.profile.ProfileLoader
import co.uk.pellaren.smartconfig.ui.overview.MANUAL_URL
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
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Takes the next activity start recorded by the shadow application and returns its action and
     * data URI as a pair, so each call uses up one started intent.
     */
    private fun opened() = shadowOf(app).nextStartedActivity.let { it.action to it.dataString }

    /** About (+ website), User Manual, Expert Mode kept across starts, Loaded JSON Files in expert mode only. */
    @Test fun mainMenu() {
        // Each test has a new Application; the ViewModel factory keeps the first one it was given (a static).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Written before the activity starts so the app's profile list already holds it; a body of
        // "{}" is enough for it to be listed by its file name.
        val downloaded = File(ProfileLoader.downloadDir(app).apply { mkdirs() }, "xDI20_v420.json")
        downloaded.writeText("{}")
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        Phone.settle()
        Phone.tap("[Main Menu]")
        Phone.tap("About SmartConfig")
        assertTrue(Phone.texts().toString(), Phone.texts().any { it.startsWith("Version 1.00 (Build 4)\n\n") })
        Phone.tap("www.vendorco.example")
        assertEquals(Intent.ACTION_VIEW to "https://www.vendorco.example", opened())
        Phone.tap("Close")
        Phone.tap("[Main Menu]")
        Phone.tap("User Manual")
        assertEquals(Intent.ACTION_VIEW to MANUAL_URL, opened())
        Phone.tap("[Main Menu]")
        assertFalse("Loaded JSON Files" in Phone.texts())
        Phone.tap("Expert Mode")
        // The first activity is fully torn down, so the second start can only see Expert Mode if
        // the setting was kept across starts.
        first.pause().stop().destroy()

        Robolectric.buildActivity(MainActivity::class.java).setup()
        Phone.settle()
        Phone.tap("[Main Menu]")
        Phone.tap("Loaded JSON Files")
        // The expected date comes from the file's own modification time in the same pattern, so
        // the assertion does not depend on when the test runs.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(downloaded.lastModified())
        // Three entries: two bundled and the one downloaded, in name order. The filter keeps only
        // the heading, lines holding "_v" and Close, so other texts on the dialog do not affect
        // the check.
        assertEquals(listOf("Loaded JSON Files (3)", "xCR10_v600   bundled", "xDI20_v410   bundled", "xDI20_v420   downloaded $date", "Close"),
            Phone.texts().filter { it.startsWith("Loaded JSON Files") || "_v" in it || it == "Close" })
    }
}
