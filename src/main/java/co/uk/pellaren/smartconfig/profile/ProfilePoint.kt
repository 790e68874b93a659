package co.uk.pellaren.smartconfig.profile

import java.util.Locale
import kotlin.math.min
import kotlin.math.pow

/**
 * One connection point from a device profile.
 */
data class ProfilePoint(
    val id: String? = null,
    val name: String = "",
    val Type: String = "ShowValue",
    val Address: ProfileAddress = ProfileAddress(),
    val Calculate: ProfileCalculate? = null,
    val Enum: List<String>? = null,

    // ── Runtime value ────────────────────────────────────────────────────
    var presentValue: String? = "",
) {
    /** True for the "Group#<menu>#<submenu>" separator rows. */
    val isSubHeader: Boolean get() = name.split("#").size == 3

    /** The human part of a "Group#..#.." separator row. */
    fun getHeaderName(): String = if (isSubHeader) name.split("#")[2] else name

    /** The value register, or -1 if it can't be read. */
    val register: Int get() = Address.index?.toIntOrNull() ?: -1

    val isEnum: Boolean get() = Type == "ShowEnum" || Type == "SetEnum"
    val isShow: Boolean get() = Type == "ShowValue" || Type == "ShowEnum"
    val isSettable: Boolean get() = Type == "SetValue" || Type == "SetEnum"

    /** Divisor for the raw value; 1 if missing or not positive. */
    val scaling: Int get() = Calculate?.scaling?.toIntOrNull()?.takeIf { it > 0 } ?: 1

    /** Decimal places to display, clamped so it never exceeds the scaling. */
    val decimals: Int
        get() {
            // Largest n in 0..4 with 10^n not above scaling: scaling 100 gives 2, 50 gives 1, 1
            // gives 0.
            val maxDecimals = (0..4).lastOrNull { 10.0.pow(it) <= scaling } ?: 0
            // A value that fails to parse or falls outside 0..4 counts as not requested.
            val requested = Calculate?.decimals?.toIntOrNull()?.takeIf { it in 0..4 }
            return if (requested == null) maxDecimals else min(requested, maxDecimals)
        }

    /** Display name without the unit, e.g. "Output Voltage". */
    fun getDescription() = name.substringBefore("(").trim()

    /** Unit in brackets, e.g. "V"; empty if none. */
    fun getUnits(): String = if (name.contains("(")) name.substringAfter("(").substringBefore(")") else ""

    /** The raw hex word, sign-extended for S16 and masked to 32 bits for U32 (16 bits otherwise). */
    fun rawValue(hex: String?): Long? {
        if (hex.isNullOrBlank()) return null
        val u = hex.toLongOrNull(16) ?: return null
        // Format matching ignores case. S16 keeps the low 16 bits as signed, so "FFFF" gives -1.
        return when (Address.format?.uppercase()) {
            "S16" -> u.toInt().toShort().toLong()
            "U32" -> u and 0xFFFFFFFFL
            else  -> u and 0xFFFFL
        }
    }

    /** The presentable value string. */
    fun displayValue(hex: String?): String {
        val raw = rawValue(hex) ?: return "---"
        if (isEnum) {
            // A missing list or an index outside it shows the raw number instead.
            return Enum?.getOrNull(raw.toInt()) ?: raw.toString()
        }
        // Raw 1234 with scaling 100 and 2 decimals gives "12.34"; the separator follows the
        // default locale.
        return "%.${decimals}f".format(Locale.getDefault(), raw / scaling.toDouble())
    }
}
