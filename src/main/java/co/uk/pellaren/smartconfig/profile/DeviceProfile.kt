package co.uk.pellaren.smartconfig.profile

/**
 * One device profile JSON, as read and written by Gson.
 */
data class DeviceProfile(
    val uid: String? = null,
    val version: String? = null,
    val encoding: String? = null,
    val name: String? = null,
    val Group: List<ProfileGroup> = emptyList(),
)

/** Drop any null groups/points that Gson leaves when the JSON list carries `null` entries. */
fun DeviceProfile.sanitized(): DeviceProfile = copy(
    Group = Group.filterNotNull().map { g -> g.copy(Point = g.Point.filterNotNull()) },
)

/**
 * Several points may share a register, so every non-header match in every group receives the
 * value.
 */
fun DeviceProfile.setPresentValue(register: Int, hex: String) {
    for (g in Group) for (p in g.Point) if (!p.isSubHeader && p.register == register) p.presentValue = hex
}
