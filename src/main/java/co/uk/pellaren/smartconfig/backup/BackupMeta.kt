package co.uk.pellaren.smartconfig.backup

import java.util.UUID

/**
 * One saved backup, as listed and stored by [BackupStore] (`<id>.meta.json` beside the profile
 * `<id>.json`). Every field has a default, so Gson fills it through the no-argument constructor.
 */
data class BackupMeta(
    val id: String = UUID.randomUUID().toString(),
    /** Epoch milliseconds when the device was read. */
    val createdAt: Long = System.currentTimeMillis(),
    val name: String = "",
    val deviceType: String = "",
    /** Device firmware, e.g. 2023 = 20.23; null if unknown. */
    val version: Int? = null,
    /** Profile without extension, e.g. xDI20_v600. */
    val profileName: String = "",
    val profileFile: String = "",
    val deviceName: String? = null,
    /** Communications registers 800..803 as displayed; null when the backup has no value. */
    val address: String? = null,
    val altitude: String? = null,
    val atmosphere: String? = null,
    val sensorRange: String? = null,
    /** Number of values stored. */
    val pointCount: Int = 0,
)
