package co.uk.pellaren.smartconfig.ble

/**
 * The scanner "framework" — i.e. which kind of device appears in the scan list.
 * Wi-Fi is listed but not implemented.
 */
enum class ScannerFramework(val label: String, val deviceLabel: String, val implemented: Boolean) {
    NORDIC_UART(label = "Nordic UART", deviceLabel = "Nordic BLE", implemented = true),
    XPRESS(label = "xPress Framework", deviceLabel = "xPress BLE", implemented = true),
    /**
     * implemented = false marks the one entry the comment above lists as not implemented.
     */
    WIFI(label = "Wi-Fi", deviceLabel = "Wi-Fi (HTTP)", implemented = false),
}
