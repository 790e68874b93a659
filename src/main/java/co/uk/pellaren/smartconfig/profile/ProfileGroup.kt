package co.uk.pellaren.smartconfig.profile

/** A profile group and its points. */
data class ProfileGroup(
    val id: String? = null,
    val uid: String? = null,
    val name: String? = null,
    val Point: List<ProfilePoint> = emptyList(),
) {
    /**
     * A null name counts as empty, so it is never a live view.
     */
    val isLiveView: Boolean get() = (name ?: "").startsWith("LIVE")

    /** True if any point is a sub-header. */
    val hasSubMenus: Boolean get() = Point.any { it.isSubHeader }

    /** Ordered sub-menu names. */
    val subMenus: List<String> get() = Point.filter { it.isSubHeader }.map { it.getHeaderName() }

    /** The points belonging to the sub-menu whose header is [subMenu] — from header to next header. */
    fun pointsOfSubMenu(subMenu: String): List<ProfilePoint> {
        val out = mutableListOf<ProfilePoint>()
        var active = false
        for (p in Point) {
            if (p.isSubHeader) {
                // Any other header closes the section. Points before the first header belong to no
                // sub-menu, and headers with duplicate names both contribute.
                active = (p.getHeaderName() == subMenu)
                continue
            }
            if (active) out += p
        }
        return out
    }
}
