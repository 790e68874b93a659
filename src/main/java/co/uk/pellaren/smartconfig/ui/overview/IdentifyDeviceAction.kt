/*
 * Sends an identify request for one device, passing only its address string rather than the device
 * object.
 */
package co.uk.pellaren.smartconfig.ui.overview

import co.uk.pellaren.smartconfig.ble.BleDevice
import co.uk.pellaren.smartconfig.ble.BleViewModel

internal class IdentifyDeviceAction(
    private val vm: BleViewModel,
    private val device: BleDevice,
) : () -> Unit {
    override fun invoke() = vm.identify(device.address)
}
