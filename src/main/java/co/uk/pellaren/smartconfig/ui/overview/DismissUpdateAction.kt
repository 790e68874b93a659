/*
 * Wraps the view model's update dismissal as a reusable no-argument callback object.
 */
package co.uk.pellaren.smartconfig.ui.overview

import co.uk.pellaren.smartconfig.ble.BleViewModel

internal class DismissUpdateAction(
    private val vm: BleViewModel,
) : () -> Unit {
    override fun invoke() = vm.dismissUpdate()
}
