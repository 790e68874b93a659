/*
 * Click handler that calls close and then onLora, always in that order.
 */
package co.uk.pellaren.smartconfig.ui.config

private class GroupsScreenCloseLambda(
    private val close: () -> Unit,
    private val onLora: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        close()
        onLora()
    }
}
