/*
 * Calls onOpenDevice with "wifi" in place of a device address.
 */
package co.uk.pellaren.smartconfig.ui.overview

internal class OpenWifiSettingsAction(
    private val onOpenDevice: (String) -> Unit,
) : () -> Unit {
    override fun invoke() = onOpenDevice("wifi")
}
