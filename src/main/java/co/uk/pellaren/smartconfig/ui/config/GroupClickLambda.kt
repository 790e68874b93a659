/*
 * Ties one group to the shared group callback, so each row gets a no-argument click handler.
 */
package co.uk.pellaren.smartconfig.ui.config

import co.uk.pellaren.smartconfig.profile.ProfileGroup

internal class GroupClickLambda(
    private val onGroup: (ProfileGroup) -> Unit,
    private val group: ProfileGroup,
) : () -> Unit {
    override fun invoke() {
        onGroup(group)
    }
}
