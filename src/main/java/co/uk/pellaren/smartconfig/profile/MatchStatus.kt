package co.uk.pellaren.smartconfig.profile

/** Profile matching status. [ok] = profile is usable. */
enum class MatchStatus(val ok: Boolean) {
    /**
     * Only these four are usable; a version difference alone never blocks use.
     */
    EXACT(true), DEVICE_NEWER(true), DEVICE_OLDER(true), VERSION_UNKNOWN(true),
    TYPE_MISMATCH(false), FILE_MISSING(false), NOT_RECOGNISED(false),
}
