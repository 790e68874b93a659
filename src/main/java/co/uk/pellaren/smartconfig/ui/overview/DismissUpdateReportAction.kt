/*
 * Exposes the view model's dismissUpdateReport as a reusable no-argument callback object.
 */
package co.uk.pellaren.smartconfig.ui.overview

import co.uk.pellaren.smartconfig.ble.BleViewModel

internal class DismissUpdateReportAction(
    private val vm: BleViewModel,
) : () -> Unit {
    override fun invoke() = vm.dismissUpdateReport()
}
