/*
 * Builds the scan menu content from the overview UI state. It reads scanning and framework and
 * passes them to ScanMenu, along with the view model's framework selector, a start/stop toggle and
 * a handler that sets showWifiConnect to true. Starting a scan goes through beginScan, which asks
 * for permissions, then for Bluetooth, and calls startScan only when both are in place.
 */
package co.uk.pellaren.smartconfig.ui.overview

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import co.uk.pellaren.smartconfig.ble.BleViewModel
import co.uk.pellaren.smartconfig.ble.OverviewUiState

private class OverviewScanContent(
    private val vm: BleViewModel,
    private val showWifiConnect: MutableState<Boolean>,
    private val uiState: State<OverviewUiState>,
    private val requestPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val permissions: Array<String>,
    private val context: Context,
    private val enableBluetooth: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading State.value during composition subscribes this content, so ScanMenu recomposes
        // whenever scanning or framework changes.
        val scanning = uiState.value.scanning
        val framework = uiState.value.framework
        ScanMenu(
            scanning,
            framework,
            vm::selectFramework,
            {
                // The scan button toggles: stop a running scan, otherwise start one
                if (uiState.value.scanning) {
                    vm.stopScan()
                } else {
                    // A click here may only launch a permission or Bluetooth request rather than
                    // start scanning immediately.
                    beginScan(requestPermissions, permissions, context, vm, enableBluetooth, uiState)
                }
            },
            { showWifiConnect.value = true },
        )
    }
}

/**
 * Same two steps as the screen's SCAN: the permissions first, then Bluetooth being on. Each
 * missing step goes through its launcher, whose callback continues the chain.
 */
private fun beginScan(
    requestPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    permissions: Array<String>,
    context: Context,
    vm: BleViewModel,
    enableBluetooth: ManagedActivityResultLauncher<Intent, ActivityResult>,
    uiState: State<OverviewUiState>,
) {
    // When permissions are missing, this call ends after the request. When permissions are granted
    // but Bluetooth is not ready, the system enable prompt is launched instead of a scan.
    if (!hasPermissions(permissions, context)) requestPermissions.launch(permissions)
    else if (uiState.value.bluetoothReady) vm.startScan()
    else enableBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
}
