package co.uk.pellaren.smartconfig.ui.wifi

import android.content.Context
import android.content.Intent
import android.provider.Settings

/** Open the system Wi-Fi settings panel. */
internal class WifiConnectDialogSettingsAction(private val context: Context) : () -> Unit {
    /** Launches the system Wi-Fi settings panel. */
    override fun invoke() {
        // Only opens the settings screen; nothing here observes what the user changes there.
        context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
    }
}
