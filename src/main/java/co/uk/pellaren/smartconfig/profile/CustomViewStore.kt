package co.uk.pellaren.smartconfig.profile

import android.content.Context

/**
 * Per-device custom live-view point selections, keyed by the selected deviceType plus the group.
 * Stored as a string set of ProfilePoint ids.
 */
object CustomViewStore {
    const val MAX_POINTS = 15
    private const val PREFS = "smartconfig_prefs"

    /** The custom-view key for a selected group. */
    fun key(deviceType: String, groupId: String?, groupName: String?): String {
        val dt = deviceType.ifEmpty { "GenericDevice" }
        // A blank deviceType falls back to "GenericDevice", and a null group id or name becomes
        // empty, e.g. "custom_points_GenericDevice__LIVE".
        return "custom_points_${dt}_${groupId ?: ""}_${groupName ?: ""}"
    }

    /**
     * The returned set is copied, because Android forbids changing the instance SharedPreferences
     * hands back.
     */
    fun load(context: Context, key: String): Set<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(key, emptySet())?.toSet() ?: emptySet()

    fun save(context: Context, key: String, pointIds: Set<String>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(key, pointIds).apply()
    }
}
