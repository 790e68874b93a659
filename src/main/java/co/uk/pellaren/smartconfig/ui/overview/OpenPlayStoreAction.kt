package co.uk.pellaren.smartconfig.ui.overview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import co.uk.pellaren.smartconfig.ble.BleViewModel

internal class OpenPlayStoreAction(
    private val vm: BleViewModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Dismissed before launching, so the prompt closes even when no app handles the link.
        vm.dismissUpdate()
        // Open the Play Store listing of this app.
        try {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}"),
                ),
            )
        } catch (_: ActivityNotFoundException) { /* no app handles the link */ }
    }
}
