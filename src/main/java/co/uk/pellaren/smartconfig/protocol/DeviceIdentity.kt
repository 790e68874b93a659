package co.uk.pellaren.smartconfig.protocol

/**
 * Equality covers both fields, so a different firmware makes a different identity.
 */
data class DeviceIdentity(
    /** decoded product ID, e.g. "SGV330" */
    val productType: String,
    /** firmware version, null if unknown */
    val firmware: Int?,
)
