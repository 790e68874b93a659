package co.uk.pellaren.smartconfig.settings

import android.content.Context
import co.uk.pellaren.smartconfig.wifi.WifiDeviceManager

/** Process-wide UI preferences, persisted in SharedPreferences. */
object AppSettings {
    private const val PREFS = "smartconfig_prefs"
    private const val EXPERT_MODE = "expertMode"
    private const val UPDATE_SERVER = "updateServer"
    private const val WIFI_MODULE_ADDRESS = "wifiModuleAddress"

    /** Whether expert mode is on; off by default. */
    fun expertMode(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(EXPERT_MODE, false)

    /**
     * apply() saves in the background, but expertMode() sees the new value at once from memory.
     */
    fun setExpertMode(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(EXPERT_MODE, on).apply()
    }

    /** Address of the update server that UpdateChecker asks; by default the maker's website. */
    fun updateServer(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(UPDATE_SERVER, null) ?: "https://www.vendorco.example"

    fun setUpdateServer(context: Context, address: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(UPDATE_SERVER, address).apply()
    }

    /** The Wi-Fi module's address (host, or host:port for HTTP) that WifiDeviceManager talks to; its hotspot address by default. */
    fun wifiModuleAddress(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(WIFI_MODULE_ADDRESS, null)
            ?: WifiDeviceManager.BASE_URL.removePrefix("http://")

    fun setWifiModuleAddress(context: Context, address: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(WIFI_MODULE_ADDRESS, address).apply()
    }
}
