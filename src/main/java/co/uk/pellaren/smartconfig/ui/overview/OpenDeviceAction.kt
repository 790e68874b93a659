/*
 * Callback that opens one device by passing its address to the supplied onOpenDevice function.
 */
package co.uk.pellaren.smartconfig.ui.overview

import co.uk.pellaren.smartconfig.ble.BleDevice

internal class OpenDeviceAction(
    private val onOpenDevice: (String) -> Unit,
    private val device: BleDevice,
) : () -> Unit {
    override fun invoke() = onOpenDevice(device.address)
}
