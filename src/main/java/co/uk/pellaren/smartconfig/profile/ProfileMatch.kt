/*
 * Holds the outcome of matching a device to a profile and turns its status into a user-facing
 * sentence. Fields a status does not need stay at their null defaults, and fw renders any missing
 * number as "?".
 */
package co.uk.pellaren.smartconfig.profile

/** Result of matching a device against the available profile files. */
data class ProfileMatch(
    val status: MatchStatus,
    val deviceType: String,
    val firmware: Int?,
    val fileName: String? = null,
    val profileName: String? = null,
    val profileVersion: Int? = null,
) {
    /** User-facing sentence describing the match outcome. */
    val message: String
        get() = when (status) {
            // Firmware equals profileVersion here, so only the device firmware is printed.
            MatchStatus.EXACT ->
                "Profile $profileName matches $deviceType, firmware ${fw(firmware)}"
            // Here profileVersion is the highest known version and is below the firmware.
            MatchStatus.DEVICE_NEWER ->
                "Device firmware ${fw(firmware)} is newer than profile $profileName " +
                    "(${fw(profileVersion)}). Some points may be missing."
            // profileVersion is the next version above the device firmware.
            MatchStatus.DEVICE_OLDER ->
                "Device firmware ${fw(firmware)} has no exact profile, using the next " +
                    "higher version $profileName (${fw(profileVersion)}). Unknown points are skipped."
            MatchStatus.VERSION_UNKNOWN ->
                "Profile $profileName found for $deviceType, device firmware not reported"
            // fileName can be a wildcard pattern such as "xDI20_v*.json" rather than a real file.
            MatchStatus.FILE_MISSING ->
                "Profile file $fileName for $deviceType is missing from the app"
            MatchStatus.TYPE_MISMATCH ->
                "File $fileName holds profile $profileName which does not belong to $deviceType"
            MatchStatus.NOT_RECOGNISED ->
                "Device type $deviceType is not recognised, no profile available"
        }

    /**
     * Integer division splits the number, so 605 gives 6 and 5 and prints "6.05".
     */
    companion object {
        /** Formats a firmware number as major.minor, e.g. 2023 -> "20.23". */
        fun fw(v: Int?): String = if (v == null) "?" else "%d.%02d".format(v / 100, v % 100)
    }
}
