package co.uk.pellaren.smartconfig.wifi

/** Cloud channel of the module; [raw] is the `mode` value of /status and /config. */
enum class WifiCloudMode(val raw: String, val shortLabel: String) {
    THINGSBOARD(raw = "thingsboard", shortLabel = "ThingsBoard"),
    MQTT(raw = "generic", shortLabel = "MQTT"),
    ;

    companion object {
        /** The mode for a /status `mode` value; null when absent or unknown. */
        fun fromRaw(raw: String?): WifiCloudMode? = entries.firstOrNull { it.raw == raw }
    }
}
