/*
 * Sends an identify request using the fixed identifier "wifi" instead of a device address.
 */
package co.uk.pellaren.smartconfig.ui.overview

import co.uk.pellaren.smartconfig.ble.BleViewModel

internal class IdentifyWifiAction(
    private val vm: BleViewModel,
) : () -> Unit {
    override fun invoke() = vm.identify("wifi")
}
