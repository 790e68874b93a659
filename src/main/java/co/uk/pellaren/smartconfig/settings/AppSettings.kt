package co.uk.pellaren.smartconfig.settings

import android.content.Context

/** Process-wide UI preferences, persisted in SharedPreferences. */
object AppSettings {
    private const val PREFS = "smartconfig_prefs"
    private const val EXPERT_MODE = "expertMode"

    /** Whether expert mode is on; off by default. */
    fun expertMode(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(EXPERT_MODE, false)

    /**
     * apply() saves in the background, but expertMode() sees the new value at once from memory.
     */
    fun setExpertMode(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(EXPERT_MODE, on).apply()
    }
}
