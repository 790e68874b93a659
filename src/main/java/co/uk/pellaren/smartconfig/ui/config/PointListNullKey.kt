package co.uk.pellaren.smartconfig.ui.config

import co.uk.pellaren.smartconfig.profile.ProfilePoint

/**
 * Maps every point to null; used here as the shared content type.
 */
internal object PointListNullKey : (ProfilePoint) -> Void? {
    override fun invoke(item: ProfilePoint): Nothing? = null
}
