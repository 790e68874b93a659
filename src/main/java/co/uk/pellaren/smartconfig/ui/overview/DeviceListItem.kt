/*
 * Renders each device as a lazy row whose DevicePanel callbacks are action objects bound to that
 * device and the view model.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import co.uk.pellaren.smartconfig.ble.BleDevice
import co.uk.pellaren.smartconfig.ble.BleViewModel

/**
 * Emits one [DevicePanel] per discovered device, keyed by its [BleDevice.address]. Connect /
 * Open / Identify / Disconnect route to [vm].
 */
internal fun LazyListScope.DeviceListItem(
    items: List<BleDevice>,
    vm: BleViewModel,
    onOpenDevice: (String) -> Unit,
) {
    // Lazy list keys must be unique, so each address may appear only once in items.
    items(
        items = items,
        key = DeviceAddressKey,
    ) { device ->
        DevicePanel(
            device = device,
            onConnect = ConnectAction(vm, device),
            onView = remember(onOpenDevice, device) { OpenDeviceAction(onOpenDevice, device) },
            onRetry = IdentifyDeviceAction(vm, device),
            onDisconnect = DisconnectAction(vm, device),
        )
    }
}
