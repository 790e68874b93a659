/*
 * Renders the Wi-Fi entry as a WifiDevicePanel fed from vm.wifi. Both the settings and identify
 * callbacks pass the literal "wifi" where the device callbacks pass an address.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import co.uk.pellaren.smartconfig.ble.BleDevice
import co.uk.pellaren.smartconfig.ble.BleViewModel
import co.uk.pellaren.smartconfig.ui.wifi.WifiDevicePanel

@Composable
internal fun LazyItemScope.WifiDeviceItem(
    vm: BleViewModel,
    wifiDevice: BleDevice,
    onOpenWifi: () -> Unit,
    onOpenDevice: (String) -> Unit,
) {
    WifiDevicePanel(
        wifi = vm.wifi,
        device = wifiDevice,
        onOpenWifi = onOpenWifi,
        onOpenSettings = remember(onOpenDevice) { OpenWifiSettingsAction(onOpenDevice) },
        onIdentify = IdentifyWifiAction(vm),
    )
}
