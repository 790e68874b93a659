package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.runtime.Composable
import co.uk.pellaren.smartconfig.ble.BleDevice
import co.uk.pellaren.smartconfig.wifi.WifiDeviceManager

/**
 * Overview card of the adopted Wi-Fi module: module status, link label and, once identified, the
 * controller behind it ([device] is null until the Wi-Fi transport lists it); Read and Disconnect.
 */
@Composable
fun WifiConnectCard(
    wifi: WifiDeviceManager,
    device: BleDevice?,
    onRead: () -> Unit,
    onDisconnect: () -> Unit,
) {
    WifiCardFrame(wifi, device) {
        WifiButton(onRead, "Read")
        WifiButton(onDisconnect, "Disconnect")
    }
}
