package co.uk.pellaren.smartconfig.wifi

import android.content.Context

/** Router passwords per SSID that the device joined, persisted in SharedPreferences. */
class WifiCredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun remember(ssid: String, password: String) {
        prefs.edit().putString(ssid, password).apply()
    }

    /** The stored password for [ssid], or null when none is known. */
    fun password(ssid: String): String? = prefs.getString(ssid, null)

    private companion object {
        const val PREFS = "wifi_credentials"
    }
}
