/*
 * Reads the device's LoRa registers, shows them as rows, keeps the user's picks in a LoraDraft,
 * and writes the resulting register values back on demand. The `hex` map, which holds each
 * register's last uppercase hex reply, is the screen's only record of the device; every current
 * value is decoded from it on each recomposition. `read()` runs once on entry and again from the
 * Read button, and it clears the draft and the feedback. Write reads each register back after
 * writing it, and asks for permanent storage only when every read-back matches.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import co.uk.pellaren.smartconfig.device.DeviceModel
import co.uk.pellaren.smartconfig.lora.LoraBits
import co.uk.pellaren.smartconfig.lora.LoraDraft
import co.uk.pellaren.smartconfig.protocol.ReadResult
import co.uk.pellaren.smartconfig.ui.theme.connectedGreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Marks values that are picked but not yet written, and also the restart reminder.
 */
private val Orange = Color(0xFFFF9800)
private const val RESTART_NEEDED = "Please restart Lora for new settings to be activated."

/** A selectable option: its display text and the value it stands for. */
private typealias Opt = Pair<String, Int>

/**
 * Offers 5 to 60 with text equal to value; used by Join Retry, and by Transmission on devices that
 * are not extended.
 */
private val wholeNumbers: List<Opt> = (5..60).map { it.toString() to it }
/**
 * The option value is the list index, not the minutes, so on extended devices the draft and the
 * register both carry an index (first entry → 0).
 */
private val transmission: List<Opt> = LoraBits.transmissionMinutes.mapIndexed { i, m -> "$m min" to i }
private val confirmed: List<Opt> = LoraBits.confirmedUplinkMinutes.mapIndexed { i, m -> "$m mins" to i }
/**
 * Offers rejoin counts 1 to 15, with text equal to value.
 */
private val rejoin: List<Opt> = (1..15).map { it.toString() to it }

/**
 * LoRa Comms page. Shows the device's LoRa settings and lets the user change them; chosen values
 * show in orange and only changed settings are written. Extended devices show further settings.
 */
@Composable
fun LoraScreen(model: DeviceModel, actions: DeviceActions, onBack: () -> Unit) {
    // Remembered without keys, so it is decided once for this screen's lifetime from the model's
    // type and firmware at that moment.
    val extended = remember { LoraBits.hasExtendedLora(model.deviceType, model.firmware) }
    val scope = rememberCoroutineScope()
    var hex by remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    var draft by remember { mutableStateOf(LoraDraft()) }
    var feedback by remember { mutableStateOf<Feedback>(Feedback.None) }
    var reading by remember { mutableStateOf(false) }

    // Parses the hex reply as base 16 and keeps the low 16 bits, then rejects 32768 and above. For
    // example, "003C" gives 60, "FFFF" gives 65535 and so null. It is also null when the register
    // is unread or not valid hex.
    fun whole(reg: Int): Int? = hex[reg]?.toLongOrNull(16)?.let { (it and 0xFFFF).toInt() }
        ?.let { v -> if (v < 32768) v else null }

    // Unlike `whole`, no masking or range check is applied; the bitfield registers are decoded
    // from this full value by LoraBits.
    fun raw(reg: Int): Int? = hex[reg]?.toLongOrNull(16)?.toInt()

    // Draft and feedback are reset first, so picks made against the old values cannot survive a
    // re-read. `hex` is emptied so rows show "??" until replies arrive. A register whose read
    // fails simply stays missing.
    fun read() = scope.launch {
        reading = true; draft = LoraDraft(); feedback = Feedback.None
        model.stopPage()
        hex = emptyMap()
        // Registers 840 to 847 are always read; the version, uplink and ADR/burst registers are
        // added only on extended devices.
        val regs = ((840..847).toList() + if (extended) listOf(LoraBits.REG_VERSION, LoraBits.REG_UPLINK, LoraBits.REG_ADR_BURST) else emptyList())
        for (r in regs) {
            when (val res = model.readRegister(r)) {
                is ReadResult.Value -> hex = hex + (r to res.reply.hex.uppercase())
                else -> Unit
            }
            // Waits 120 ms after each read before sending the next.
            delay(120)
        }
        reading = false
    }
    // Keyed on Unit, so the initial read happens once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { read() }

    // Current values (for change-highlighting) and the writes for the chosen values.
    val transmissionCur = whole(LoraBits.REG_TRANSMISSION)
    val joinCur = whole(LoraBits.REG_JOIN_RETRY)
    // Uplink config packs the confirmed-uplink index and the rejoin count; both are decoded from
    // this one raw value below.
    val configCur = raw(LoraBits.REG_UPLINK)
    // The protocol register packs the ADR and burst flags; while it is unread both decode to null.
    val protocolCur = raw(LoraBits.REG_ADR_BURST)
    val confirmedIdx = configCur?.let { LoraBits.confirmedIndex(it) }
    val rejoinCur = configCur?.let { LoraBits.rejoinCount(it) }
    val adrCur = protocolCur?.let { LoraBits.adrOn(it) }
    val burstCur = protocolCur?.let { LoraBits.burstOn(it) }

    // Recomputed on every recomposition from the draft and the values just decoded; an empty list
    // disables Write.
    val writes = draft.writes(transmissionCur, joinCur, configCur, protocolCur)

    ConfigScaffold("LORA COMMS", model, null, onBack, actions) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
            // Joins the raw hex of registers 844 and 845 with a space, putting "??" for any
            // register not read.
            InfoRow("DevEUI/AppEUI", listOf(844, 845).joinToString(" ") { hex[it] ?: "??" })
            InfoRow("AppKey", listOf(840, 841, 842, 843).joinToString(" ") { hex[it] ?: "??" })

            // Transmission interval: whole minutes, or a fixed list on extended devices.
            val txLabel = "Transmission Interval (mins)"
            // A row is orange only when a pick exists and differs from the device value. Picking
            // the current value again leaves the draft set but not highlighted.
            if (extended) ChoiceRow(txLabel, transmission, draft.transmission ?: transmissionCur,
                draft.transmission != null && draft.transmission != transmissionCur) { draft = draft.copy(transmission = it) }
            else ChoiceRow(txLabel, wholeNumbers, draft.transmission ?: transmissionCur,
                draft.transmission != null && draft.transmission != transmissionCur) { draft = draft.copy(transmission = it) }

            ChoiceRow("Join Retry Interval (secs)", wholeNumbers, draft.joinRetry ?: joinCur,
                draft.joinRetry != null && draft.joinRetry != joinCur) { draft = draft.copy(joinRetry = it) }

            if (extended) {
                ChoiceRow("Confirmed UpLink Interval (mins)", confirmed, draft.confirmedIndex ?: confirmedIdx,
                    draft.confirmedIndex != null && draft.confirmedIndex != confirmedIdx) { draft = draft.copy(confirmedIndex = it) }
                ChoiceRow("UpLink Rejoin Count", rejoin, draft.rejoinCount ?: rejoinCur,
                    draft.rejoinCount != null && draft.rejoinCount != rejoinCur) { draft = draft.copy(rejoinCount = it) }
                // Shows off when neither a pick nor a decoded flag exists. It is disabled until
                // the protocol register has been read, so it cannot be toggled blind.
                SwitchRow("ADR Enabled", draft.adr ?: adrCur ?: false, enabled = protocolCur != null,
                    draft.adr != null && draft.adr != adrCur) { draft = draft.copy(adr = it) }
                SwitchRow("Confirmed Burst Mode", draft.burst ?: burstCur ?: false, enabled = protocolCur != null,
                    draft.burst != null && draft.burst != burstCur) { draft = draft.copy(burst = it) }
                // Shows empty text when the version register is unread or decodes to 32768 or
                // more.
                InfoRow("Lora Version Number", whole(LoraBits.REG_VERSION)?.toString() ?: "")
            }

            Text("Choose the new values (orange), then press Write: they are written and stored permanently.",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                // Disabled during a read or a write, so the two never run their register traffic
                // at the same time.
                OutlinedButton(onClick = { read() }, enabled = !reading && feedback != Feedback.Writing) { Text("Read") }
                Button(onClick = {
                    scope.launch {
                        feedback = Feedback.Writing
                        // Write each changed setting, remember which ones the device confirmed,
                        // and whether they were all stored permanently.
                        val failed = mutableListOf<String>()
                        var written = 0
                        // Writes run one after another. Each is followed at once by a read-back,
                        // and `hex` is updated with that reply so the rows show what the device
                        // now holds.
                        for (w in writes) {
                            // The write call's own result is not examined; confirmation rests
                            // entirely on the read-back below.
                            model.writeRegister(w.register, w.value.toLong())
                            val value = when (val r = model.readRegister(w.register)) {
                                is ReadResult.Value -> r.reply.hex.uppercase()
                                else -> null
                            }
                            if (value != null) hex = hex + (w.register to value)
                            // A setting counts as confirmed only when the last four hex digits
                            // read back equal the written value's. An unreadable reply also counts as a
                            // failure.
                            if (value == null || value.takeLast(4) != "%04X".format(w.value and 0xFFFF)) failed += w.names else written++
                        }
                        val ok = failed.isEmpty()
                        // Store ALL changed settings permanently — but never a partially-confirmed
                        // batch (a register that didn't store must not be baked in).
                        val saved = ok && model.storeSettings()
                        // Failed carries the names of the unconfirmed settings and how many others
                        // were confirmed, for the feedback text.
                        feedback = if (ok) Feedback.Written(saved) else Feedback.Failed(failed, written)
                        // The draft is cleared only after full success, so the picks for a failed
                        // setting stay orange for a retry. Confirmed settings lose their orange
                        // because `hex` now matches them.
                        if (ok) draft = LoraDraft()
                    }
                }, enabled = writes.isNotEmpty() && !reading && feedback != Feedback.Writing) { Text("Write") }
                OutlinedButton(onClick = onBack) { Text("Back") }
            }

            FeedbackText(feedback)
        }
    }
}

/**
 * Shows nothing for None, and a progress line while writing. On success it adds an error line when
 * storage got no answer, and always adds the restart reminder. A failure note about the other
 * settings appears only when at least one write was confirmed.
 */
@Composable
private fun FeedbackText(feedback: Feedback) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        val small = MaterialTheme.typography.bodySmall
        when (val f = feedback) {
            Feedback.None -> Unit
            Feedback.Writing -> Text("Writing...", style = small)
            is Feedback.Written -> {
                Text(
                    if (f.saved) "Settings written to the device and stored in its permanent memory."
                    else "Settings written to the device.",
                    color = connectedGreen, style = small)
                if (!f.saved) Text("Not stored permanently (no answer): use Apply Changes to store them.",
                    color = MaterialTheme.colorScheme.error, style = small)
                Text(RESTART_NEEDED, color = Orange, style = small)
            }
            is Feedback.Failed -> {
                Text("Not confirmed by the device: ${f.names.joinToString(", ")}",
                    color = MaterialTheme.colorScheme.error, style = small)
                if (f.written > 0) Text("The other settings were written but not stored permanently yet. Press Write to try the rest again.", color = Orange, style = small)
            }
        }
    }
}

/**
 * The label sits on the left; the value takes the remaining width, right-aligned, with a divider
 * underneath.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Column {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(label, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(end = 12.dp))
            Text(value, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.End, modifier = Modifier.weight(1f))
        }
        HorizontalDivider()
    }
}

/** A labelled value with a dropdown of [options] keyed by the value they stand for. [current] null = “??”. */
@Composable
private fun ChoiceRow(label: String, options: List<Opt>, current: Int?, changed: Boolean, onPick: (Int) -> Unit) {
    // Each row keeps its own open flag, so only the tapped row's menu expands.
    var open by remember { mutableStateOf(false) }
    Column {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(label, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            Box {
                // Clicking is disabled while the value is unknown, so no choice can be made before
                // the register is read.
                Row(Modifier.clickable(enabled = current != null) { open = true }, verticalAlignment = Alignment.CenterVertically) {
                    // Shows the matching option's text, or the bare number when no option has that
                    // value. For example, a transmission value of 3 on a non-extended device is
                    // outside 5 to 60, so it shows "3".
                    Text(current?.let { c -> options.firstOrNull { it.second == c }?.first ?: "$c" } ?: "??",
                        color = if (changed) Orange else Color.Unspecified, style = MaterialTheme.typography.bodyMedium)
                    Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
                }
                // Choosing an item reports its value and closes the menu; tapping outside only
                // closes the menu.
                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    options.forEach { (text, v) ->
                        DropdownMenuItem(
                            text = { Text(text) },
                            trailingIcon = { if (v == current) Icon(Icons.Filled.Check, contentDescription = null) },
                            onClick = { onPick(v); open = false },
                        )
                    }
                }
            }
        }
        HorizontalDivider()
    }
}

/**
 * The changed state colours the label, not the switch; `enabled` greys out the switch and blocks
 * toggling.
 */
@Composable
private fun SwitchRow(label: String, on: Boolean, enabled: Boolean, changed: Boolean, onChange: (Boolean) -> Unit) {
    Column {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = if (changed) Orange else Color.Unspecified, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            Switch(checked = on, onCheckedChange = onChange, enabled = enabled)
        }
        HorizontalDivider()
    }
}
