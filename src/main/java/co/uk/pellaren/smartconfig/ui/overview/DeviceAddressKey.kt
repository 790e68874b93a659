package co.uk.pellaren.smartconfig.ui.overview

import co.uk.pellaren.smartconfig.ble.BleDevice

/** Key provider for [androidx.compose.foundation.lazy.LazyListScope.items], keyed by device address. */
internal object DeviceAddressKey : (BleDevice) -> String {
    /**
     * Keys must be unique per list; Compose rejects duplicate addresses.
     */
    override fun invoke(it: BleDevice): String = it.address
}
