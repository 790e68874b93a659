package co.uk.pellaren.smartconfig.ble

/** UI state for the overview screen. */
data class OverviewUiState(
    val devices: List<BleDevice> = emptyList(),
    val framework: ScannerFramework = ScannerFramework.NORDIC_UART,
    val scanning: Boolean = false,
    val secondsLeft: Int = BleViewModel.SCAN_SECONDS,
    val bluetoothReady: Boolean = true,
    val notice: String? = null,
)
