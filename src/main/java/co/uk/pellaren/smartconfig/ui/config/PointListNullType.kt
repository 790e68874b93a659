/*
 * A content-type function that returns null for every point, which puts all rows in one reuse
 * type.
 */
package co.uk.pellaren.smartconfig.ui.config

import co.uk.pellaren.smartconfig.profile.ProfilePoint

internal object PointListNullType : (ProfilePoint) -> Nothing? {
    override fun invoke(item: ProfilePoint): Nothing? = null
}
