/*
 * Click handler that does nothing, for places that need a callback but no action.
 */
package co.uk.pellaren.smartconfig.ui.config

private data object GroupsScreenNoOp : () -> Unit {
    override fun invoke() {
    }
}
