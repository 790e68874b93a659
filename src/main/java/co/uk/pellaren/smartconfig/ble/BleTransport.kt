/*
 * Contract for a BLE backend: commands take a device address, and results are observed as BleEvent
 * values on the shared events flow.
 */
package co.uk.pellaren.smartconfig.ble

import kotlinx.coroutines.flow.SharedFlow

/**
 * Abstraction over the BLE stack.
 */
interface BleTransport {
    val framework: ScannerFramework
    val events: SharedFlow<BleEvent>

    fun startScan()
    fun stopScan()
    fun connect(address: String)
    fun disconnect(address: String)
    fun send(address: String, text: String): Boolean
    val isAdapterEnabled: Boolean
    fun release()
}
