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
