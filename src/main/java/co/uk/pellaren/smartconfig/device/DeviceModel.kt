package co.uk.pellaren.smartconfig.device

import android.util.Log

import co.uk.pellaren.smartconfig.backup.BackupItem
import co.uk.pellaren.smartconfig.backup.ProgressInfo
import co.uk.pellaren.smartconfig.profile.DeviceProfile
import co.uk.pellaren.smartconfig.profile.ProfilePoint
import co.uk.pellaren.smartconfig.profile.setPresentValue
import co.uk.pellaren.smartconfig.protocol.DeviceSession
import co.uk.pellaren.smartconfig.protocol.ReadResult
import co.uk.pellaren.smartconfig.protocol.WriteResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Live state for one connected controller. Polls the registers of the current
 * page on a two-second cycle and handles reads/writes for the whole device.
 *
 * A single mutex keeps every bus transaction atomic.
 */
class DeviceModel(
    val profile: DeviceProfile,
    val fileName: String,
    val deviceType: String,
    /** Replaced on reconnect via [attachSession]. */
    private var session: DeviceSession,
    private val scope: CoroutineScope,
    val firmware: Int? = null,
) {
    /** Latest raw value for each register that has been read, keyed by register. */
    private val _values = MutableStateFlow<Map<Int, String>>(emptyMap())
    val values: StateFlow<Map<Int, String>> = _values.asStateFlow()

    /** Register numbers emitted each time a stored value changes. */
    private val _updates = MutableSharedFlow<Int>(
        replay = 0,
        extraBufferCapacity = 128,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * tryEmit never suspends. Beyond 128 pending registers the oldest are dropped, and with no
     * collectors the emissions are lost.
     */
    val updates: SharedFlow<Int> = _updates.asSharedFlow()

    /** Registers in the profile that this firmware does not implement. */
    private val _unknown = MutableStateFlow<Set<Int>>(emptySet())
    val unknownRegisters: StateFlow<Set<Int>> = _unknown.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val bus = Mutex()
    private var pollJob: Job? = null
    private var pagePoints: List<ProfilePoint> = emptyList()

    /** Begin polling the given points. Replaces any previous job. */
    fun startPage(points: List<ProfilePoint>) {
        // cancel() does not wait for the old job. A transaction it has already started can still
        // finish, and the shared mutex keeps it from overlapping the new job's reads.
        stopPage()
        pagePoints = points.filter { !it.isSubHeader && it.register >= 0 }
        pollJob = scope.launch { pollLoop() }
    }

    /** Attach the fresh session after a reconnect. */
    fun attachSession(newSession: DeviceSession) {
        session = newSession
    }

    /** Force an immediate full read of the current page and restart polling. */
    fun refresh() {
        startPage(pagePoints)
    }

    fun stopPage() {
        pollJob?.cancel()
        pollJob = null
        // Cleared here directly, because a cancelled job's finally block may run later than this
        // call.
        _busy.value = false
    }

    private suspend fun pollLoop() {
        // First sweep reads every register once so the cache is complete for
        // every point; later sweeps only re-read the visible ones.
        val all = pagePoints.map { it.register }.distinct()
        val shown = pagePoints.filter { it.isShow }.map { it.register }.distinct()

        _busy.value = true
        // The finally block clears busy when the first sweep ends or fails. A cancelled sweep leaves
        // it to stopPage, which cancelled it and cleared busy before a newer job could set it.
        try {
            readRegisters(all)
        } finally {
            if (currentCoroutineContext().isActive) _busy.value = false
        }
        // With no visible points the loop ends after the first sweep. scope.isActive checks the
        // model's scope, not this job, so a cancelled pollJob stops at its next delay or lock
        // wait.
        while (shown.isNotEmpty() && scope.isActive) {
            delay(POLL_CYCLE_MS)
            readRegisters(shown)
        }
    }

    private suspend fun readRegisters(registers: List<Int>) {
        for (register in registers) {
            // Registers reported as unknown are skipped on every later sweep, and nothing here
            // ever removes an entry from that set.
            if (register in _unknown.value) continue
            // The lock is taken per register, not per sweep, so writes and one-shot reads can slip
            // in between two registers of a running sweep.
            val result = bus.withLock { session.read('p', register) }
            when (result) {
                is ReadResult.Value -> store(register, result.reply.hex.uppercase())
                is ReadResult.Unknown -> _unknown.update { it + register }
                is ReadResult.NoReply -> Log.w(TAG, "No reply for register $register")
            }
            delay(REQUEST_GAP_MS)
        }
    }

    /** One-shot read of the point's register; returns whether a value came back. */
    suspend fun readNow(point: ProfilePoint): Boolean = scope.async {
        val result = bus.withLock { session.read('p', point.register) }
        if (result is ReadResult.Value) {
            store(point.register, result.reply.hex.uppercase())
            true
        } else false
    }.await()

    /** Write a raw value to the point's register. */
    suspend fun write(point: ProfilePoint, raw: Long): WriteResult = scope.async {
        val noVerify = point.Address.format.equals("U32", ignoreCase = true)
        val result = bus.withLock { session.write(point.register, raw, noVerify) }
        // A mismatch also stores the value the device reported, so the cache follows the device
        // rather than the requested value.
        if (result is WriteResult.Confirmed) store(point.register, result.hex)
        if (result is WriteResult.Mismatch) store(point.register, result.hex)
        result
    }.await()

    /** Write one register and remember what it now reads as. */
    suspend fun writeRegister(register: Int, raw: Long): WriteResult = scope.async {
        val result = bus.withLock { session.write(register, raw, false) }
        if (result is WriteResult.Confirmed) store(register, result.hex)
        if (result is WriteResult.Mismatch) store(register, result.hex)
        result
    }.await()

    /** Write register 811 = 1 to store the settings, trying up to twice. */
    suspend fun storeSettings(): Boolean = scope.async {
        repeat(2) {
            val result = bus.withLock { session.write(DeviceSession.REG_SAVE, 1L, false) }
            // Any reply other than a rejection or no reply counts as stored, including a mismatch.
            if (result is WriteResult.Confirmed || result is WriteResult.Mismatch) return@async true
        }
        false
    }.await()

    /** Single live read of one register. */
    suspend fun readRegister(register: Int): ReadResult {
        val result = bus.withLock { session.read('p', register) }
        when (result) {
            is ReadResult.Value -> store(register, result.reply.hex.uppercase())
            is ReadResult.Unknown -> _unknown.update { it + register }
            is ReadResult.NoReply -> {}
        }
        return result
    }

    /**
     * Read every [items] entry for backup, one register per transaction, keeping
     * the polling loop stopped for the duration. Five no-replies without a
     * successful read in between abort the rest of the run.
     */
    suspend fun readForBackup(
        items: List<BackupItem>,
        onProgress: (ProgressInfo) -> Unit,
    ): BatchResult {
        // Polling is not restarted afterwards, so the caller has to start the page again.
        stopPage()
        val unknown = mutableListOf<String>()
        var consecutiveFailures = 0
        var done = 0
        for (item in items) {
            val p = item.point
            onProgress(ProgressInfo(done, items.size, item.group, p.name, p.register, null))
            var status = "no value"
            // An unknown register neither resets nor increases the failure count. For example,
            // NoReply, Unknown, NoReply leaves it at 2.
            when (val r = readRegister(p.register)) {
                is ReadResult.Value -> {
                    status = "${p.displayValue(r.reply.hex)}  [${r.reply.hex.uppercase()}]"
                    consecutiveFailures = 0
                }
                is ReadResult.Unknown -> {
                    unknown.add(p.getDescription())
                    status = "not in this firmware"
                }
                is ReadResult.NoReply -> {
                    unknown.add(p.getDescription())
                    consecutiveFailures++
                    status = "no reply"
                }
            }
            done++
            onProgress(ProgressInfo(done, items.size, item.group, p.name, p.register, status))
            // The failing item is included in done. If items 3 to 7 all get no reply, the run
            // stops with done = 7.
            if (consecutiveFailures >= 5) return BatchResult(done, items.size, unknown, aborted = true)
            delay(REQUEST_GAP_MS)
        }
        return BatchResult(done, items.size, unknown, aborted = false)
    }

    /**
     * Write each item's present value back to the device, one register per
     * transaction. Items without a raw value are counted as failed; three
     * consecutive no-replies abort the rest of the run.
     */
    suspend fun restore(
        items: List<BackupItem>,
        onProgress: (ProgressInfo) -> Unit,
    ): BatchResult {
        stopPage()
        val failed = mutableListOf<String>()
        var done = 0
        var consecutiveFailures = 0
        for (item in items) {
            val p = item.point
            val raw = p.rawValue(p.presentValue)
            // Skipped items report no progress event and do not affect the failure count.
            if (raw == null) {
                failed.add(p.getDescription())
                done++
                continue
            }
            onProgress(ProgressInfo(done, items.size, item.group, p.name, p.register,
                "writing ${p.displayValue(p.presentValue)}"))
            val noVerify = p.Address.format.equals("U32", ignoreCase = true)
            // This initial value is always overwritten, because the loop runs at least once.
            var result: WriteResult = WriteResult.NoReply
            var attempt = 1
            // A rejected write is retried after a pause, three attempts at most.
            while (attempt < 4) {
                result = bus.withLock { session.write(p.register, raw, noVerify) }
                if (result !is WriteResult.Rejected) break
                delay(300)
                attempt++
            }
            val status = when (result) {
                is WriteResult.Confirmed -> { store(p.register, result.hex); consecutiveFailures = 0
                    "${p.displayValue(result.hex)}  [${result.hex}] confirmed" }
                is WriteResult.Mismatch -> { store(p.register, result.hex)
                    // A mismatch is a failure for the report, but the device did answer, so the
                    // no-reply streak resets.
                    failed.add(p.getDescription()); consecutiveFailures = 0
                    "device reports ${p.displayValue(result.hex)}" }
                is WriteResult.Rejected -> { failed.add(p.getDescription()); consecutiveFailures = 0
                    "refused by the device" }
                is WriteResult.NoReply -> { failed.add(p.getDescription()); consecutiveFailures++
                    "no reply" }
            }
            done++
            onProgress(ProgressInfo(done, items.size, item.group, p.name, p.register, status))
            // Only no-replies build the streak, since rejections and mismatches reset it.
            if (consecutiveFailures >= 3) return BatchResult(done, items.size, failed, aborted = true)
            delay(REQUEST_GAP_MS)
        }
        return BatchResult(done, items.size, failed, aborted = false)
    }

    /** Outcome of a multi-register read or write run. */
    data class BatchResult(
        val done: Int,
        val total: Int,
        val failed: List<String>,
        val aborted: Boolean,
    )

    /** "Reset device": write register 810 = 1 without waiting for a reply. */
    suspend fun resetDevice(): Boolean = scope.async {
        stopPage()
        bus.withLock { session.writeNoReply(DeviceSession.REG_RESET, 1L) }
    }.await()

    /**
     * "Apply changes": `write(811, 1)`, then after a short pause register 810 = 1
     * is written without waiting for a reply.
     */
    suspend fun applyChanges(): Boolean = scope.async {
        stopPage()
        val ack = bus.withLock { session.write(DeviceSession.REG_SAVE, 1L, false) }
        // A mismatch is accepted as an acknowledgement.
        if (ack is WriteResult.Rejected || ack is WriteResult.NoReply) return@async false
        delay(500)
        bus.withLock { session.writeNoReply(DeviceSession.REG_RESET, 1L) }
    }.await()

    /**
     * The profile is updated on every store; the register is announced only when its value changed
     * from an earlier reading. The map is only replaced when the hex differs.
     */
    private fun store(register: Int, hex: String) {
        profile.setPresentValue(register, hex)
        if (_values.value[register].let { it != null && it != hex }) _updates.tryEmit(register)
        _values.update { current ->
            if (current[register] == hex) current else current + (register to hex)
        }
    }

    fun close() {
        stopPage()
    }

    companion object {
        private const val TAG = "DeviceModel"
        /**
         * The wait starts when a sweep ends. With five visible registers and a 120 ms gap after
         * each, one cycle takes at least 2000 + 5 × 120 = 2600 ms plus bus time.
         */
        private const val POLL_CYCLE_MS = 2_000L
        // Pause between consecutive bus transactions.
        private const val REQUEST_GAP_MS = 120L
    }
}
