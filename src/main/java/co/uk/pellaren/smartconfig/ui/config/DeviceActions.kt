package co.uk.pellaren.smartconfig.ui.config

import co.uk.pellaren.smartconfig.ble.BleDevice

/** The actions available on a device. */
class DeviceActions(
    val device: BleDevice?,
    val connect: () -> Unit,
    val retryIdentify: () -> Unit,
    val disconnect: () -> Unit,
    val reset: () -> Unit,
    val applyChanges: () -> Unit,
    val backup: () -> Unit,
    val restore: () -> Unit,
    val expertMode: Boolean,
    val setExpertMode: (Boolean) -> Unit,
    val wifiLink: String = "",
)
