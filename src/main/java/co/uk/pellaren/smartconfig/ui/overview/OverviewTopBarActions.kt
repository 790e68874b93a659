/*
 * Builds the callbacks for the overview's main menu: two set shared flags, and the others wrap the
 * view model or the URI handler. Because expert.value is read here, a change to it recomposes the
 * menu.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.UriHandler
import co.uk.pellaren.smartconfig.ble.BleViewModel

@Composable
internal fun OverviewTopBarActions(
    scope: RowScope,
    showAbout: MutableState<Boolean>,
    vm: BleViewModel,
    showFiles: MutableState<Boolean>,
    expert: State<Boolean>,
    uriHandler: UriHandler,
) {
    MainMenu(
        onAbout = remember(showAbout) { { showAbout.value = true } },
        onCheckUpdates = CheckForUpdatesRef(vm),
        onClear = ClearDeviceListRef(vm),
        expertMode = expert.value,
        onExpert = ExpertModeRef(vm),
        onFiles = remember(showFiles) { { showFiles.value = true } },
        onManual = OpenWikiClick(uriHandler),
    )
}
