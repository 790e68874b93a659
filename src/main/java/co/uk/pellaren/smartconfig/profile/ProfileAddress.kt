/*
 * Holds an address as three optional strings, each null unless given.
 */
package co.uk.pellaren.smartconfig.profile

data class ProfileAddress(
    val index: String? = null,
    val type: String? = null,
    val format: String? = null,
)
