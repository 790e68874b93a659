/*
 * Menu callback that closes the scan menu by clearing open before it runs onConnectWifi.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.runtime.MutableState

internal class ScanMenuConnectWifiAction(
    private val onConnectWifi: () -> Unit,
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        open.value = false
        onConnectWifi()
    }
}
