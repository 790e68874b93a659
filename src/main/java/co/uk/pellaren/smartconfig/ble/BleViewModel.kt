package co.uk.pellaren.smartconfig.ble

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import co.uk.pellaren.smartconfig.backup.BackupFlow
import co.uk.pellaren.smartconfig.backup.BackupStore
import co.uk.pellaren.smartconfig.device.DeviceModel
import co.uk.pellaren.smartconfig.profile.MatchStatus
import co.uk.pellaren.smartconfig.profile.ProfileLoader
import co.uk.pellaren.smartconfig.profile.ProfileMatcher
import co.uk.pellaren.smartconfig.protocol.DeviceSession
import co.uk.pellaren.smartconfig.settings.AppSettings
import co.uk.pellaren.smartconfig.ui.overview.APP_VERSION
import co.uk.pellaren.smartconfig.update.UpdateChecker
import co.uk.pellaren.smartconfig.wifi.WifiDeviceManager
import co.uk.pellaren.smartconfig.wifi.WifiHotspot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * UI state and orchestration for the device list and the open device.
 *
 *  - [state]    — the list shown on the overview screen, scan countdown and notices
 *  - [sessions] — per address: the DeviceSession, and (once opened) the DeviceModel in [models]
 *
 * Scanning always ends after SCAN_SECONDS and is restarted manually.
 *
 * Everything coming from a transport arrives as [BleEvent] (the same for every framework).
 */
class BleViewModel(private val app: Application) : AndroidViewModel(app) {

    companion object {
        private const val NOTICE_MS = 4000L
        /** Scan stops automatically after this many seconds and can be restarted manually. */
        const val SCAN_SECONDS = 10
        private const val TAG = "BleViewModel"
    }

    // ---- framework-specific transports --------------------------------------------------------
    // One transport per framework; each holds its own scan/connection state.
    //
    // The Wi-Fi transport shares the [WifiDeviceManager] created here, so the Wi-Fi transport and
    // [wifi] use the same instance.
    val wifi = WifiDeviceManager(app, viewModelScope)

    private val transports: Map<ScannerFramework, BleTransport> =
        mapOf(
            ScannerFramework.NORDIC_UART to NordicUartTransport(app),
            ScannerFramework.XPRESS to XpressTransport(app),
            ScannerFramework.WIFI to WifiFlexTransport(wifi, viewModelScope),
        )

    /**
     * Wi-Fi link-type label: HTTP (FlexWrite) while no TCP bridge is reported, otherwise
     * whether the TCP bridge is currently open.
     */
    val wifiLinkText: StateFlow<String> by lazy {
        // The cast relies on the WIFI entry always being a WifiFlexTransport, as built in the map
        // above. The initial value shows until combine first emits.
        combine(
            (transports.getValue(ScannerFramework.WIFI) as WifiFlexTransport).bridgeOpen,
            wifi.status,
        ) { open, st ->
            when {
                // No status or no bridge -> HTTP label.
                st == null || st.bridge != true -> "Connection over HTTP (FlexWrite) active"
                open -> "Connection over TCP bridge active (Wi-Fi)"
                else -> "Wi-Fi connected, TCP bridge idle (opens on use)"
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, "Connection over HTTP active (Wi-Fi)")
    }

    /**
     * Declaration order matters here: this reads the transports map, so it must stay below it. The
     * adapter flag is taken from the Nordic UART transport whatever framework is selected, and
     * AdapterChanged events correct it later.
     */
    private val _state = MutableStateFlow(OverviewUiState(bluetoothReady = transport(ScannerFramework.NORDIC_UART).isAdapterEnabled))
    val state: StateFlow<OverviewUiState> = _state.asStateFlow()

    /** DeviceSession per address. */
    private val sessions = HashMap<String, DeviceSession>()

    /** DeviceModel per address — so reopening a device doesn't reload the profile. */
    private val models = HashMap<String, DeviceModel>()

    private val _activeDevice = MutableStateFlow<DeviceModel?>(null)
    val activeDevice: StateFlow<DeviceModel?> = _activeDevice.asStateFlow()

    /** Address of the open device (null = overview). */
    var activeAddress: String? = null
        private set

    /**
     * At most one identification job per address; forgetSession cancels and removes it.
     */
    private val identifyJobs = HashMap<String, Job>()

    /** Backup/restore over the open connection. */
    val backup =
        BackupFlow(
            viewModelScope,
            BackupStore(app),
            { _activeDevice.value },
            { _state.value.devices.firstOrNull { it.address == activeAddress } },
        )

    private var countdownJob: Job? = null
    private var noticeJob: Job? = null
    /**
     * Set once the automatic fallback scan has run, and reset by every manual startScan.
     */
    private var fallbackTried = false

    // ---- Offline / update handling ------------------------------------------------------------

    private fun transport(f: ScannerFramework): BleTransport = transports.getValue(f)

    /** Expert mode switch, kept across starts in [AppSettings]. */
    private val _expertMode = MutableStateFlow(AppSettings.expertMode(app))
    val expertMode: StateFlow<Boolean> = _expertMode.asStateFlow()

    fun setExpertMode(on: Boolean) {
        _expertMode.value = on
        AppSettings.setExpertMode(app, on)
    }

    /** Newer app version offered by the server (null = none). */
    private val _newAppVersion = MutableStateFlow<String?>(null)
    val newAppVersion: StateFlow<String?> = _newAppVersion.asStateFlow()

    fun dismissUpdate() {
        _newAppVersion.value = null
    }

    /** Result of an update check (info dialog; null = hidden). */
    private val _updateReport = MutableStateFlow<String?>(null)
    val updateReport: StateFlow<String?> = _updateReport.asStateFlow()

    /**
     * One collector per transport, so events from every framework reach onEvent, not just the
     * selected one. Connected devices of other frameworks keep being updated.
     */
    init {
        for (t in transports.values) {
            viewModelScope.launch { t.events.collect { onEvent(it) } }
        }
        startupChecks()
    }

    fun dismissUpdateReport() {
        _updateReport.value = null
    }

    /** Update checks at app start, off the main thread. */
    private fun startupChecks(): Job =
        viewModelScope.launch(Dispatchers.IO) {
            runUpdateChecks(manual = false)
        }

    /**
     * Checks for a newer app version and downloads new device profiles. Without internet the
     * checks are skipped (device access works offline anyway).
     */
    private fun runUpdateChecks(manual: Boolean) {
        // Offline, an automatic check stays silent and only a manual check reports it.
        if (!UpdateChecker.isOnline(app)) {
            Log.d(TAG, "No internet connection, update checks skipped")
            // Manual check without internet → tell the user.
            if (manual) _updateReport.value = "No internet connection. Updates cannot be checked."
            return
        }
        // App version first (also tells the manual check whether the server is reachable).
        val serverVer = UpdateChecker.serverAppVersion(app)
        // With the server unreachable, serverVer is null and no update is offered. The installed
        // version compared here is the one that appears in the report texts below.
        val appNewer = serverVer != null &&
            UpdateChecker.isNewer(serverVer, APP_VERSION)
        if (appNewer) _newAppVersion.value = serverVer
        // Profiles are downloaded right away, without a dialog.
        val syncResult = UpdateChecker.syncProfiles(app)
        if (manual) {
            val appLine = when {
                serverVer == null -> "App: the server could not be reached."
                appNewer -> "App: version $serverVer is available (you have $APP_VERSION)."
                else -> "App: version $APP_VERSION is up to date."
            }
            val profLine = when {
                syncResult == null -> "Device profiles: the server could not be reached."
                syncResult.isEmpty() -> "Device profiles: up to date."
                else -> "Device profiles: ${syncResult.size} new downloaded and ready for offline use:\n" +
                    syncResult.joinToString("\n") { "  " + it.removeSuffix(".json") }
            }
            _updateReport.value = appLine + "\n\n" + profLine
        } else {
            // Automatic start check: only report profiles that were actually downloaded.
            if (syncResult != null && syncResult.isNotEmpty()) {
                _updateReport.value = "New device profiles downloaded and ready for offline use:\n" +
                    syncResult.joinToString("\n") { "  " + it.removeSuffix(".json") }
            }
        }
    }

    /**
     * "Check for updates": check for a new app version + download new profiles;
     * the result is shown as an info dialog.
     */
    fun checkForUpdates() {
        showNotice("Checking for updates…")
        viewModelScope.launch(Dispatchers.IO) { runUpdateChecks(manual = true) }
    }

    // ---- Scanner framework (selector) ---------------------------------------------------------

    /** Select a framework. Unimplemented ones stay visible but show a message and keep the selection. */
    fun selectFramework(f: ScannerFramework) {
        if (!f.implemented) {
            showNotice("${f.label} is not supported yet")
            return
        }
        // Stops the scan on every framework before the selection changes.
        stopScan()
        // Disconnected devices belong to the previously selected framework and become meaningless
        // after the switch → remove them from the status screen. Connected devices stay
        // visible across framework switches because their session keeps running in the
        // background until explicitly disconnected.
        _state.update { it.copy(framework = f, devices = it.devices.filter(BleDevice::isConnected)) }
    }

    // ---- Scanning -------------------------------------------------------------------------------

    fun startScan() {
        fallbackTried = false
        val fw = _state.value.framework
        if (!transport(fw).isAdapterEnabled) {
            showNotice("Bluetooth is off or not available")
            return
        }
        // Only disconnected entries are dropped. Connecting and connected devices stay listed
        // during a new scan.
        _state.update { st -> st.copy(devices = st.devices.filter { it.state != ConnectionState.DISCONNECTED }) }
        transport(fw).startScan()
        startCountdown()
    }

    fun stopScan() {
        countdownJob?.cancel()
        transports.values.forEach(BleTransport::stopScan)
        // All transports are stopped, not just the selected one, because a fallback scan may have
        // switched frameworks. The countdown resets to full for the next scan.
        _state.update { it.copy(scanning = false, secondsLeft = SCAN_SECONDS) }
    }

    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob =
            viewModelScope.launch {
                _state.update { it.copy(scanning = true) }
                // Shows 10, 9, … 1, each for one second, so onScanExpired runs about SCAN_SECONDS
                // after the start. Cancelling the job skips the expiry handling.
                for (t in SCAN_SECONDS downTo 1) {
                    _state.update { it.copy(secondsLeft = t) }
                    delay(1_000)
                }
                onScanExpired()
            }
    }

    private fun onScanExpired() {
        val fw = _state.value.framework
        transport(fw).stopScan()
        _state.update { it.copy(scanning = false, secondsLeft = SCAN_SECONDS) }

        // Nothing found → scan once more on the next implemented framework.
        if (_state.value.devices.isEmpty()) {
            // Fallback order follows the enum declaration order: the first implemented framework
            // other than the current one.
            val other = ScannerFramework.values().firstOrNull { it != fw && it.implemented }
            // At most one automatic fallback per manual startScan, because startScan resets
            // fallbackTried.
            if (!fallbackTried && other != null) {
                fallbackTried = true
                showNotice("No devices found on ${fw.label}. Scanning ${other.label}…")
                // Unlike selectFramework, this switch keeps the device list as it is.
                _state.update { it.copy(framework = other) }
                transport(other).startScan()
                startCountdown()
            } else {
                showNotice(if (fallbackTried) "No devices found on xPress or Nordic UART" else "No devices found on ${fw.label}")
            }
        }
    }

    // ---- Connect / disconnect -------------------------------------------------------------------

    /** Connect in the device's own framework, regardless of which framework
     *  is currently selected in the device list. */
    fun connect(device: BleDevice) {
        // Scanning is stopped before connecting.
        stopScan()
        transport(device.framework).connect(device.address)
    }

    /** Disconnect in the device's own framework. */
    fun disconnect(device: BleDevice) {
        transport(device.framework).disconnect(device.address)
    }

    /**
     * Close the links of all connected/connecting devices and the Wi-Fi connection,
     * then empty the device list.
     */
    fun clearDeviceList() {
        val keepAndDisconnect = _state.value.devices.filter { it.isConnected || it.state == ConnectionState.CONNECTING }
        keepAndDisconnect.forEach { disconnect(it) }
        wifi.disconnect()
        _state.update { st -> st.copy(devices = emptyList()) }
    }

    // ---- Events ---------------------------------------------------------------------------------

    private fun onEvent(e: BleEvent) {
        when (e) {
            is BleEvent.Discovered ->
                _state.update { st ->
                    val idx = st.devices.indexOfFirst { it.address == e.device.address }
                    // A rediscovered device only updates its RSSI; its other fields, such as
                    // connection state or profile, are kept. Returning the same state leaves the
                    // StateFlow without a new emission.
                    if (idx < 0) {
                        st.copy(devices = st.devices + e.device)
                    } else if (st.devices[idx].rssi != e.device.rssi) {
                        val list = st.devices.toMutableList()
                        list[idx] = list[idx].copy(rssi = e.device.rssi)
                        st.copy(devices = list)
                    } else {
                        st
                    }
                }

            is BleEvent.StateChanged -> {
                updateDevice(e.address) { it.copy(state = e.state) }
                e.message?.let { showNotice(it) }
                when (e.state) {
                    // Connected → identify the device automatically.
                    ConnectionState.READY -> identify(e.address)
                    ConnectionState.DISCONNECTED -> forgetSession(e.address)
                    else -> Unit
                }
            }

            is BleEvent.DataReceived -> sessions[e.address]?.onText(e.text)

            is BleEvent.RssiChanged ->
                updateDevice(e.address) { if (it.rssi == e.rssi) it else it.copy(rssi = e.rssi) }

            is BleEvent.AdapterChanged -> {
                _state.update { it.copy(bluetoothReady = e.enabled) }
                if (!e.enabled) {
                    stopScan()
                    showNotice("Bluetooth was switched off")
                }
            }

            // Device removed by its transport → drop it from the device list.
            // If it was the open device, leave the device screen back to the device list as well.
            is BleEvent.Removed -> {
                // The Removed event is handled as Wi-Fi-only in the wording of the notice below.
                if (activeAddress == e.address) {
                    closeDevice()
                    showNotice("Wi-Fi device disconnected, back to the device list")
                }
                // closeDevice keeps the model cached, so it is closed here explicitly once the
                // transport has removed the device.
                models.remove(e.address)?.close()
                _state.update { st -> st.copy(devices = st.devices.filter { it.address != e.address }) }
            }
        }
    }

    // ---- Device interrogation ---------------------------------------------------------------------

    /** Identify the device over a fresh session and match it to a profile. */
    fun identify(address: String) {
        val d = _state.value.devices.firstOrNull { it.address == address } ?: return
        // Cancel a running identification first so an older result cannot overwrite the state of
        // this newer one.
        identifyJobs[address]?.cancel()
        // Fresh start: discard any old model if the device is not currently open.
        // While the device is open a READY is just a reconnect — the open model survives in
        // activeDevice and is re-homed onto the fresh session below if the identification
        // confirms the same device.
        if (address != activeAddress) models.remove(address)?.close()
        // Reply timeout: fixed for BLE; for Wi-Fi it depends on whether the TCP bridge is up.
        val budget =
            if (d.framework != ScannerFramework.WIFI) {
                DeviceSession.REPLY_TIMEOUT_MS
            } else if (wifi.status.value?.bridge == true) {
                DeviceSession.BRIDGE_REPLY_TIMEOUT_MS
            } else {
                DeviceSession.HTTP_REPLY_TIMEOUT_MS
            }
        val session = DeviceSession(budget) { msg -> transport(d.framework).send(address, msg) }
        // Replacing the entry routes all further DataReceived text to the new session. Replies
        // still pending on the old session no longer arrive.
        sessions[address] = session
        // Clearing the profile makes openDevice refuse the device until this identification has
        // matched again.
        updateDevice(address) { it.copy(reading = true, readFailed = false, profile = null) }
        identifyJobs[address] =
            viewModelScope.launch {
                val ids = session.identify()
                if (ids == null) {
                    updateDevice(address) { it.copy(reading = false, readFailed = true) }
                    showNotice(
                        if (d.framework == ScannerFramework.WIFI) "The Wi-Fi module does not get an answer from the controller."
                        else "No reply from the device. If a BLE dongle is used, check that it is connected correctly.",
                    )
                    return@launch
                }
                // Profile matching runs off the main thread; the result always carries a status
                // and message, even without a file.
                val profileFile = withContext(Dispatchers.Default) { ProfileMatcher.match(app, ids.productType, ids.firmware) }
                updateDevice(address) {
                    it.copy(deviceType = ids.productType, firmware = ids.firmware, reading = false, profile = profileFile)
                }
                // A weak or failed match is reported but still stored on the device entry.
                if (!profileFile.status.ok) showNotice(profileFile.message)

                // When the device is already open: reconnect —
                // swap the session, keep the UI + model, only refresh.
                if (address == activeAddress) {
                    val existing = models[address]
                    // The model is kept only if the new match points to the same profile file. Any
                    // other result, including no file, leaves the device screen.
                    if (existing != null && existing.fileName == profileFile.fileName) {
                        existing.attachSession(session)
                        existing.refresh()
                        showNotice("Reconnected")
                    } else {
                        // The open device is gone/swapped → back to the device list.
                        closeDevice()
                        models.remove(address)?.close()
                        showNotice("A different device type was connected, back to the device list")
                    }
                }
            }
    }

    // ---- Device screen open / close ---------------------------------------------------------------

    /** Load the profile (off the main thread) and switch to the device view. */
    fun openDevice(address: String, onReady: () -> Unit) {
        val d = _state.value.devices.firstOrNull { it.address == address } ?: return
        val profileFile = d.profile
        val session = sessions[address]
        // showNotice returns Unit, so this both shows the notice and leaves the function.
        if (profileFile == null || session == null) return showNotice("Device not identified yet")
        val fileName = profileFile.fileName
        if (fileName == null ||
            profileFile.status == MatchStatus.TYPE_MISMATCH ||
            profileFile.status == MatchStatus.FILE_MISSING
        ) {
            // A fileName with another status is still opened; the notice below tells the user
            // about the weaker match.
            return showNotice(profileFile.message)
        }
        viewModelScope.launch {
            // Reuse a cached model for this address (re-seated onto the current session);
            // no model for this address → load the profile fresh.
            val m =
                models[address]?.also { it.attachSession(session) }
                    ?: run {
                        val profile = withContext(Dispatchers.Default) { ProfileLoader.load(app, fileName) }
                        // Cached per address so reopening skips ProfileLoader. It is closed on
                        // disconnect of a non-open device, on Removed, or on a mismatched
                        // reconnect. A reconnect during the load has replaced the session.
                        DeviceModel(profile, fileName, d.deviceType, sessions[address] ?: session, viewModelScope, d.firmware).also { models[address] = it }
                    }
            // activeAddress is set only after the profile has loaded, so a READY that arrives
            // meanwhile is treated as a device that is not open.
            activeAddress = address
            _activeDevice.value = m // device screen becomes visible
            if (!profileFile.status.ok) {
                showNotice(profileFile.message)
            }
            onReady()
        }
    }

    /** Send a reset to the open device. */
    fun resetDevice() {
        val m = _activeDevice.value ?: return
        viewModelScope.launch {
            val ok = m.resetDevice()
            showNotice(if (ok) "Reset sent, the device restarts." else "Could not send the reset command.")
        }
    }

    /** Save the settings of the open device permanently and reset it. */
    fun applyChanges() {
        val m = _activeDevice.value ?: return
        viewModelScope.launch {
            // Success only when the device acknowledges the save.
            val persisted = m.applyChanges()
            showNotice(
                if (persisted) "Settings saved to non-volatile (permanent) memory and device reset."
                else "The device did not acknowledge the save, nothing was reset.",
            )
        }
    }

    /** Stop polling and go back to the overview — the model stays cached
     *  so that reopening is quick. */
    fun closeDevice() {
        // Polling stops before the model is dropped from activeDevice; the model itself stays in
        // models.
        _activeDevice.value?.stopPage()
        _activeDevice.value = null
        activeAddress = null
    }

    // ---- Internals --------------------------------------------------------------------------------

    private fun forgetSession(address: String) {
        // The open device keeps its model, with paging stopped, so a later READY can re-home it
        // onto a fresh session. Any other device's cached model is closed here.
        if (activeAddress == address) _activeDevice.value?.stopPage() else models.remove(address)?.close()
        identifyJobs.remove(address)?.cancel()
        sessions.remove(address)
        // Resets identification fields only; the entry stays in the list with its new DISCONNECTED
        // state.
        updateDevice(address) { it.copy(deviceType = "", firmware = null, reading = false, readFailed = false, profile = null) }
    }

    private fun updateDevice(address: String, transform: (BleDevice) -> BleDevice) {
        _state.update { st -> st.copy(devices = st.devices.map { if (it.address == address) transform(it) else it }) }
    }

    /** Notice: immediately visible, cleared automatically after NOTICE_MS unless replaced meanwhile. */
    fun showNotice(text: String) {
        _state.update { it.copy(notice = text) }
        noticeJob?.cancel()
        noticeJob =
            viewModelScope.launch {
                delay(NOTICE_MS)
                // Clear only if the notice is still this text. Because the previous timer is
                // cancelled above, a repeated identical notice stays for a full NOTICE_MS from its
                // last call.
                _state.update { if (it.notice == text) it.copy(notice = null) else it }
            }
    }

    override fun onCleared() {
        // Release the Wi-Fi hotspot and all transports.
        WifiHotspot.release(wifi)
        // Every transport is released, including those of frameworks never selected.
        transports.values.forEach(BleTransport::release)
    }
}
