package co.uk.pellaren.smartconfig.wifi

/** Device status as reported by the Wi-Fi module. */
data class WifiStatus(
    val status: String = "",
    val message: String? = null,
    val rssi: Int? = null,
    val provisioned: Boolean? = null,
    val tb_connected: Boolean? = null,
    val mqtt_connected: Boolean? = null,
    val deviceName: String? = null,
    val ssid: String? = null,
    val mode: String? = null,
    val topicPrefix: String? = null,
    val mqttDeviceId: String? = null,
    val mqttTopicBase: String? = null,
    val mqttHost: String? = null,
    val mqttPort: Int? = null,
    val mqttTls: Boolean? = null,
    val mqttUser: String? = null,
    val mqttHasPassword: Boolean? = null,
    val tbHost: String? = null,
    val tbPort: Int? = null,
    val tbHasAccessToken: Boolean? = null,
    val tbTls: Boolean? = null,
    val tbPellarenTls: Boolean? = null,
    val tbTlsActive: Boolean? = null,
    val uptimeSeconds: Long? = null,
    val bridge: Boolean? = null,
    val bridgePort: Int? = null,
    val bridgeClient: Boolean? = null,
    val bridgePaused: Boolean? = null,
) {
    /** Whether the *active* cloud channel is connected (MQTT or ThingsBoard). */
    val cloudConnected: Boolean
        get() = (if (mode == "generic") mqtt_connected else tb_connected) == true

    /** Active cloud mode parsed from [mode]. */
    val cloudMode: WifiCloudMode?
        get() = WifiCloudMode.fromRaw(mode)

    /** True when [status] is one of the [ROUTER_OK] states. */
    val routerConnected: Boolean
        get() = status in ROUTER_OK

    /**
     * Held in the companion so every instance checks against one set built once, not a new set on
     * each routerConnected call.
     */
    companion object {
        /**
         * Matched exactly and case-sensitively against status. The default empty status matches
         * none, so a default WifiStatus reports routerConnected as false. STATUS_PROVISIONING also
         * counts as connected.
         */
        val ROUTER_OK =
            setOf("STATUS_CONNECTED", "STATUS_PROVISIONING", "STATUS_READY")
    }
}
