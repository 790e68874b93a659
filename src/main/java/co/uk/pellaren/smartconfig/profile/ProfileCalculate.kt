package co.uk.pellaren.smartconfig.profile

/** Per-point scaling, decimals and range. */
data class ProfileCalculate(
    val scaling: String? = null,
    val decimals: String? = null,     // decimal places
    val min: String? = null,
    val max: String? = null,
)
