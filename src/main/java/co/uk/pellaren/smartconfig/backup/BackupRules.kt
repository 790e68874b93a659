package co.uk.pellaren.smartconfig.backup

import co.uk.pellaren.smartconfig.profile.DeviceProfile
import co.uk.pellaren.smartconfig.profile.ProfileGroup

/**
 * Rules deciding which profile points go into a backup and which get
 * written back on restore.
 *
 * Included: top-level register groups only. Group names starting with "###"
 * are skipped, as are live views. Sub-header entries, command registers and
 * per-family exclusions never make it in. Communications registers are
 * included in backups but are never restored — see [restoreItems] below.
 */
object BackupRules {

    /**
     * Command-style registers: backing them up would re-execute commands
     * on restore.
     */
    private val commandRegisters = setOf(810, 811, 812, 813, 821, 822, 823, 824, 825, 930, 955)

    /**
     * Communications registers: kept in backups but never written back on
     * restore.
     */
    val commsRegisters = setOf(800, 801, 802, 803)

    /**
     * Device family prefix -> register numbers deliberately dropped from
     * backup/restore.
     */
    private val exclusions = mapOf(
        "CR8" to setOf(583, 584, 585, 586, 600, 601, 602, 603, 681, 726, 749, 1681, 1726, 1749, 825),
        "CR1" to setOf(420, 421, 582, 596, 608, 681, 726, 749, 825),
        "ER1" to setOf(555, 585, 586, 606, 654, 825),
        "VR2" to setOf(582, 595, 596, 608, 681, 749, 825),
        "CR0" to setOf(583, 584, 595, 596, 681, 726, 749, 825),
    )

    /** A profile group whose points are included in backups. */
    fun isBackedUpGroup(g: ProfileGroup): Boolean =
        !(g.name ?: "").startsWith("###") && !g.isLiveView

    /**
     * Device type code (e.g. "xER1A") -> family key (the 3 chars after the
     * first letter).
     */
    private fun family(deviceType: String) = deviceType.drop(1).take(3)

    /**
     * Command registers are excluded for every device type; a family with no entry in the map
     * excludes only those.
     */
    fun isExcluded(deviceType: String, register: Int): Boolean {
        if (register in commandRegisters) return true
        // A missing family gives null, which the comparison turns into false.
        return exclusions[family(deviceType)]?.contains(register) == true
    }

    /** All points that go into a backup. */
    fun backupItems(profile: DeviceProfile, deviceType: String): List<BackupItem> =
        profile.Group
            .filter { isBackedUpGroup(it) }
            .flatMap { group -> group.Point.map { BackupItem(group.name ?: "", it) } }
            .filter {
                // These filters run before distinctBy, so a register listed in several groups
                // keeps its first valid occurrence in group order, and a sub-header copy never
                // hides the real point.
                !it.point.isSubHeader &&
                    it.point.register >= 0 &&
                    !isExcluded(deviceType, it.point.register)
            }
            .distinctBy { it.point.register }

    /**
     * Points that actually get written back on restore: settable backup
     * items with a value, excluding communications registers.
     */
    fun restoreItems(backup: DeviceProfile, deviceType: String): List<BackupItem> =
        backupItems(backup, deviceType).filter { item ->
            item.point.isSettable &&
                !item.point.presentValue.isNullOrBlank() &&
                item.point.register !in commsRegisters
        }

    /**
     * Communications points parsed out of a backup. Only points that carry
     * an actual value are returned.
     */
    fun commsItems(backup: DeviceProfile): List<BackupItem> =
        backupItems(backup, "").filter {
            // An empty device type matches no family key, so only command registers are removed,
            // which leaves every comms register in.
            it.point.register in commsRegisters && !it.point.presentValue.isNullOrBlank()
        }
}
