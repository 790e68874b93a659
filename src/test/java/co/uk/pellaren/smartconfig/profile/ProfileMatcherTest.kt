/*
 * Checks which profile ProfileMatcher picks for a device type and firmware number, from bundled
 * and downloaded files, and the MatchStatus it reports. Three downloaded xCR83 versions are
 * written out of order, and the matcher's cache is invalidated so it sees them.
 */
package co.uk.pellaren.smartconfig.profile

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileMatcherTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test fun matchStatuses() {
        val dir = ProfileLoader.downloadDir(ctx).apply { mkdirs() }
        // Writing 500, 700, 600 in that order means the choice cannot rest on the order the files
        // were created.
        for (v in listOf(500, 700, 600)) File(dir, "xCR83_v$v.json").writeText("{}")
        ProfileMatcher.invalidate()
        fun match(type: String, fw: Int?) = ProfileMatcher.match(ctx, type, fw).let { it.status to it.profileName }
        // A type with a suffix such as " LTE" or " GPRS" still matches on its code; 600 equals a
        // file version exactly.
        assertEquals(MatchStatus.EXACT to "xCR83_v600", match("xCR83 LTE", 600))
        assertEquals(MatchStatus.EXACT to "xDI20_v410", match("xDI2 GPRS", 410))
        // 550 lies between 500 and 600, and the next higher version, v600, is chosen; 800 is above
        // all, so the highest, v700, is chosen.
        assertEquals(MatchStatus.DEVICE_OLDER to "xCR83_v600", match("xCR83", 550))
        assertEquals(MatchStatus.DEVICE_NEWER to "xCR83_v700", match("xCR83", 800))
        assertEquals(MatchStatus.VERSION_UNKNOWN to "xCR83_v700", match("xCR83", null))
        assertEquals(MatchStatus.FILE_MISSING to null, match("xCR86", 600))
        assertEquals(MatchStatus.NOT_RECOGNISED to null, match("xZZ99", 600))
        // codes compare exactly: CR11 is not CR1
        assertEquals(MatchStatus.FILE_MISSING, ProfileMatcher.match(ctx, "xCR11", 1).status)
        // With no file for the code, the file name is reported as a wildcard pattern.
        assertEquals("xCR11_v*.json", ProfileMatcher.match(ctx, "xCR11", 1).fileName)
    }
}
