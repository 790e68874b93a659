/*
 * Fills the overview's lazy list with an optional Wi-Fi module row first, present only while
 * wifiListed is true, followed by the BLE device rows.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import co.uk.pellaren.smartconfig.ble.BleDevice
import co.uk.pellaren.smartconfig.ble.BleViewModel

internal class OverviewDeviceListBuilder(
    private val bleDevices: List<BleDevice>,
    private val wifiListed: State<Boolean>,
    private val vm: BleViewModel,
    private val wifiDevice: BleDevice,
    private val onOpenWifi: () -> Unit,
    private val onOpenDevice: (String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(list: LazyListScope) {
        if (wifiListed.value) {
            // The fixed key must never equal a DeviceAddressKey value, since Compose lazy lists reject
            // duplicate keys.
            list.item(key = "wifi-module") { WifiDeviceItem(vm, wifiDevice, onOpenWifi, onOpenDevice) }
        }
        // DeviceListItem is a LazyListScope extension, so the device rows are appended after any
        // Wi-Fi row and share its key space.
        list.DeviceListItem(bleDevices, vm, onOpenDevice)
    }
}
