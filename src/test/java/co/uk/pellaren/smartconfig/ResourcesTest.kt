/*
 * Checks that each resource id pinned in public.xml matches the generated R class and maps back to
 * the same name, and that the app name string ships. The XML is read from the source tree, so the
 * test must run from the module directory.
 */
package co.uk.pellaren.smartconfig

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /** Each resource that ships (pinned in public.xml) has the id R.java gives it, and that id names it. */
    @Test fun shippedIdsNameTheirResources() {
        val pinned = Regex("""type="(\w+)" name="([\w.]+)" id="0x(\w+)"""").findAll(File("src/main/res/values/public.xml").readText()).toList()
        // The count is fixed, so adding or removing a pinned entry fails here until the number is
        // changed.
        assertEquals(8, pinned.size)
        for (m in pinned) {
            val (type, name, id) = m.destructured
            // Dots in a resource name become underscores in its R field, so a name a.b is looked
            // up as field a_b.
            val field = R::class.java.classes.first { it.simpleName == type }.getField(name.replace('.', '_'))
            assertEquals(name, id.toInt(16), field.getInt(null))
            assertEquals("${ctx.packageName}:$type/$name", ctx.resources.getResourceName(field.getInt(null)))
        }
        assertEquals("SmartConfig", ctx.getString(R.string.app_name))
    }
}
