package co.uk.pellaren.smartconfig.ui.config

import co.uk.pellaren.smartconfig.profile.ProfileGroup

internal data object GroupKeyLambda : (Int, ProfileGroup) -> Any {
    /**
     * Key is id, else the group's index, as groups without id may share a name; keys must be unique.
     */
    override fun invoke(index: Int, group: ProfileGroup): Any = group.id ?: index
}
