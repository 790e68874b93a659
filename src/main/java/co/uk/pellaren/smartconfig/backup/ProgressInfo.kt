/*
 * Immutable progress snapshot; every field has a default, so ProgressInfo() gives zero done of
 * zero total.
 */
package co.uk.pellaren.smartconfig.backup

data class ProgressInfo(
    val done: Int = 0,
    val total: Int = 0,
    val group: String = "",
    val point: String = "",
    val register: Int = -1,
    val value: String? = null,
)
