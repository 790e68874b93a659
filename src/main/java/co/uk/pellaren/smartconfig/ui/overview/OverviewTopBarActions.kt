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
    // Each remember is keyed on its state holder, so the lambda keeps its identity across
    // recompositions and is rebuilt only when a different holder is passed.
    MainMenu(
        about = remember(showAbout) { { showAbout.value = true } },
        confirmPin = MenuAction2(vm),
        readDevice = MenuAction3(vm),
        expertMode = expert.value,
        onExpertModeChange = MenuAction4(vm),
        openFiles = remember(showFiles) { { showFiles.value = true } },
        openWebsite = MenuAction6(uriHandler),
    )
}
