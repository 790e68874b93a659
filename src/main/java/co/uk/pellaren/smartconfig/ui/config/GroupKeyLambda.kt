package co.uk.pellaren.smartconfig.ui.config

import co.uk.pellaren.smartconfig.profile.ProfileGroup

internal data object GroupKeyLambda : (ProfileGroup) -> Any {
    /**
     * Key is id, else name, else a shared fallback; keys must be unique.
     */
    override fun invoke(group: ProfileGroup): Any = group.id ?: group.name ?: ""
}
