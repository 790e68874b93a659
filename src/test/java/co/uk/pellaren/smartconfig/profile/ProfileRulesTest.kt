/*
 * Plain unit tests of ProfilePoint value rules and ProfileGroup's split into sub-menus. No device
 * or Android code is needed.
 */
package co.uk.pellaren.smartconfig.profile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProfileRulesTest {
    /**
     * Builds a point named "Supply (V)" at address 108, with only the fields a case needs set.
     */
    private fun point(type: String = "ShowValue", format: String? = null, scaling: String? = null, decimals: String? = null,
                      enum: List<String>? = null) =
        ProfilePoint(name = "Supply (V)", Type = type, Address = ProfileAddress("108", format = format),
            Calculate = ProfileCalculate(scaling, decimals), Enum = enum)

    /** Raw words by format, display by scaling/decimals (clamped to the scaling), enums, and the name's parts. */
    @Test fun rawAndDisplayedValues() {
        // s16 reads the low 16 bits signed, so 0xFFFF is -1. With no format the low 16 bits are
        // unsigned, so 0x0001FFFF gives 0xFFFF. U32 keeps all 32 bits, 0x1FFFF. Non-hex text gives
        // null.
        assertEquals(-1L, point(format = "s16").rawValue("0000FFFF"))
        assertEquals(0xFFFFL, point().rawValue("0001FFFF"))
        assertEquals(0x1FFFFL, point(format = "U32").rawValue("0001FFFF"))
        assertNull(point().rawValue("zz"))
        // 0xFFFF as S16 is -1, and -1/10 shows as -0.1.
        assertEquals("-0.1", point(format = "S16", scaling = "10").displayValue("FFFF"))
        // 0x04D2 = 1234, and 1234/100 = 12.34. Asking for one decimal cuts it to 12.3.
        assertEquals("12.34", point(scaling = "100").displayValue("04D2"))
        assertEquals("12.3", point(scaling = "100", decimals = "1").displayValue("04D2"))
        // 0x3C = 60, and 60/50 = 1.2. Three decimals are asked for but fewer are shown, and a
        // scaling of 0 shows the raw 1234 with no decimals.
        assertEquals("1.2", point(scaling = "50", decimals = "3").displayValue("003C"))
        assertEquals("1234", point(scaling = "0", decimals = "2").displayValue("04D2"))
        // ShowEnum maps index 1 to "On"; a SetEnum value of 5, past the list, shows as the plain
        // number.
        assertEquals("On", point("ShowEnum", enum = listOf("Off", "On")).displayValue("1"))
        assertEquals("5", point("SetEnum", enum = listOf("Off", "On")).displayValue("5"))
        assertEquals("---", point().displayValue(null))
        // The name "Supply (V)" splits into the description before the brackets and the units
        // inside them.
        assertEquals("Supply" to "V", point().getDescription() to point().getUnits())
    }

    /** A sub-menu holds the points from its header to the next header; points before the first header belong to none. */
    @Test fun pointsOfSubMenu() {
        fun p(name: String) = ProfilePoint(name = name)
        // Headers are points named "Group#<group>#<sub-menu>".
        val group = ProfileGroup(name = "Settings", Point = listOf(p("loose"), p("Group#Settings#Control"), p("c1"), p("c2"),
            p("Group#Settings#Alarms"), p("a1"), p("Group#Settings#Control"), p("c3")))
        // Control's two header runs are joined in order. "loose" comes before any header, so it is
        // in no sub-menu.
        assertEquals(listOf("c1", "c2", "c3"), group.pointsOfSubMenu("Control").map { it.name })
        assertEquals(listOf("a1"), group.pointsOfSubMenu("Alarms").map { it.name })
        // The group's own name is not a sub-menu, so it yields nothing.
        assertEquals(emptyList<ProfilePoint>(), group.pointsOfSubMenu("Settings"))
        // Sub-menu names are listed in header order, duplicates kept.
        assertEquals(listOf("Control", "Alarms", "Control"), group.subMenus)
    }
}
