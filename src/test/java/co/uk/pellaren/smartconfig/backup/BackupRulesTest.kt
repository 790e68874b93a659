package co.uk.pellaren.smartconfig.backup

import co.uk.pellaren.smartconfig.profile.DeviceProfile
import co.uk.pellaren.smartconfig.profile.ProfileAddress
import co.uk.pellaren.smartconfig.profile.ProfileGroup
import co.uk.pellaren.smartconfig.profile.ProfilePoint
import org.junit.Assert.assertEquals
import org.junit.Test

class BackupRulesTest {
    private fun pt(reg: Int?, type: String = "SetValue", value: String = "1", name: String = "P$reg") =
        ProfilePoint(name = name, Type = type, Address = ProfileAddress(index = reg?.toString()), presentValue = value)
    private fun group(name: String, vararg points: ProfilePoint) = ProfileGroup(name = name, Point = points.toList())

    private val profile = DeviceProfile(name = "xCR10_v600", Group = listOf(
        group("LIVE VIEW", pt(100, "ShowValue"), pt(200, value = "63")),
        group("Settings", pt(null, name = "Group#Settings#Control"), pt(200, value = "E6"), pt(201, "ShowValue"),
            pt(202, value = ""), pt(200, value = "99"), pt(811), pt(420), pt(null)),
        group("Communications", pt(800, value = "0A"), pt(801, "SetEnum", value = "")),
        group("###Service", pt(900)),
    ))

    @Test fun backupTakesRegisterGroupsWithoutCommandsAndFamilyExclusions() {
        // LIVE and ### groups, sub-headers, points without a register, commands (811), CR1's 420 and
        // a second copy of a register stay out; comms registers are backed up
        assertEquals(listOf("Settings" to 200, "Settings" to 201, "Settings" to 202, "Communications" to 800,
            "Communications" to 801), BackupRules.backupItems(profile, "xCR10").map { it.group to it.point.register })
        assertEquals("E6", BackupRules.backupItems(profile, "xCR10").first().point.presentValue)
        // 420 is only excluded for the CR1 family
        assertEquals(true, BackupRules.backupItems(profile, "xDI20").any { it.point.register == 420 })
    }

    @Test fun restoreWritesSettableValuesAndCommsOnlyApart() {
        // not settable (201), blank (202) and comms (800) are not restored
        assertEquals(listOf(200), BackupRules.restoreItems(profile, "xCR10").map { it.point.register })
        // comms items: only those with a value
        assertEquals(listOf(800), BackupRules.commsItems(profile).map { it.point.register })
    }
}
