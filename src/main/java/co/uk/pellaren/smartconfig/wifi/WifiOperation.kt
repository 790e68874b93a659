package co.uk.pellaren.smartconfig.wifi

/** Progress of a Wi-Fi or cloud operation, as confirmed by the device's /status. */
sealed interface WifiOperation {
    data object Idle : WifiOperation
    data class Working(val message: String) : WifiOperation
    data class Success(val message: String) : WifiOperation
    data class Failure(val message: String) : WifiOperation
}
