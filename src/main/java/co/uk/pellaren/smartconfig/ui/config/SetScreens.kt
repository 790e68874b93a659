/*
 * Builds the Compose screens that write one profile point to a connected device, either as an
 * analogue number or as one option of an enum. Each screen first shows the point's last known
 * present value, then re-reads the point once the device is READY and not already reading, and
 * replaces the editor content when that re-read succeeds. The user edits the value and presses
 * Send, and a send helper gets the screen's shared state holders. That helper moves the SendState
 * through Sending to a result, which SendStatus draws as a spinner or a coloured card. SetScaffold
 * gives both screens the same top bar, connection strip and scrolling body, and interpret turns a
 * verified WriteResult into the SendState message.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import co.uk.pellaren.smartconfig.ble.ConnectionState
import co.uk.pellaren.smartconfig.device.DeviceModel
import co.uk.pellaren.smartconfig.profile.ProfilePoint
import co.uk.pellaren.smartconfig.protocol.WriteResult
import co.uk.pellaren.smartconfig.ui.theme.connectedGreen
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.abs
import kotlin.math.round

/**
 * Shared screen shell: a top bar with back navigation and the connection strip for the
 * device; the content scrolls below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SetScaffold(
    title: String,
    fileName: String,
    actions: DeviceActions,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The scaffold padding is applied before verticalScroll, so the body stays clear of the top
    // bar. The 16dp padding comes after it, so that inner margin scrolls with the content.
    Scaffold(topBar = {
        Column {
            CenterAlignedTopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
            )
            HorizontalDivider()
            ConnectionStrip(actions, fileName)
            HorizontalDivider()
        }
    }) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) { content() }
    }
}

/** Verification status shared by every Set screen. */
@Composable
private fun SendStatus(state: SendState) {
    // Idle draws nothing, so no space is reserved before the first send.
    when (state) {
        SendState.Idle -> Unit
        SendState.Sending -> Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
            Text("Writing to the device...", Modifier.padding(start = 12.dp))
        }

        is SendState.Confirmed -> StatusCard(connectedGreen, Icons.Filled.CheckCircle, state.text)
        is SendState.Failed -> StatusCard(Color(0xFFFF3B30), Icons.Filled.Warning, state.text)
    }
}

/**
 * Uses one colour twice: at 15% alpha for the card background and at full strength for the icon
 * tint. One colour argument therefore styles the whole card.
 */
@Composable
private fun StatusCard(color: Color, icon: ImageVector, text: String) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = color.copy(alpha = 0.15f),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(32.dp), tint = color)
            Text(text, Modifier.padding(start = 12.dp), fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Draws the description, the register line and the device value the caller passes in. That value
 * may be the "reading..." placeholder rather than a real value.
 */
@Composable
private fun PointHeader(point: ProfilePoint, value: String) {
    Text(point.getDescription(), style = MaterialTheme.typography.titleLarge)
    // A null Address.type prints as an empty string, so the line begins with " Register:" instead
    // of "null".
    Text(
        "${point.Address.type ?: ""} Register: ${point.Address.index}   Scaling ${point.scaling}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
    Spacer(Modifier.height(8.dp))
    Text("Value in device: $value", style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(16.dp))
}

/**
 * One-off setting screen for an analogue point: a numeric field with an integer or decimal
 * keyboard and a sign button when Min is negative, and a slider stepping by 1, 10 or 100
 * (only steps within the range) chosen from a coloured step row. The sent value is
 * range-clamped and the controls stay in sync.
 */
@Composable
fun SetValueScreen(
    model: DeviceModel,
    point: ProfilePoint,
    actions: DeviceActions,
    onBack: () -> Unit,
) {
    val values by model.values.collectAsState()
    val scope = rememberCoroutineScope()
    // A missing Calculate block, or Min/Max text that does not parse, falls back to a 0..100
    // range.
    val min = point.Calculate?.min?.toDoubleOrNull() ?: 0.0
    val max = point.Calculate?.max?.toDoubleOrNull() ?: 100.0
    val decimals = point.decimals

    // The last known device value shows at once; a live re-read replaces it once the
    // device is ready.
    val textState = remember {
        // Parses the stored value into a scaled number. For example, raw 215 with scaling 10 and 1
        // decimal gives "21.5". If nothing can be parsed the field starts empty, which keeps Send
        // disabled.
        mutableStateOf(asNumber(point, point.presentValue)?.let { fmt(decimals, it) } ?: "")
    }
    var text by textState
    // The text and send-state holders are kept as objects so they can be handed to the send
    // helper. Local reads and writes go through the delegates.
    val sendStateHolder = remember { mutableStateOf<SendState>(SendState.Idle) }
    var sendState by sendStateHolder
    // Starts true and is cleared only inside the effect. The header therefore says "reading..."
    // until the device has been ready at least once.
    var reading by remember { mutableStateOf(true) }
    val device = actions.device
    // Ready needs a device, the READY state and no read already running on it.
    val ready = device != null && device.state == ConnectionState.READY && !device.reading
    // Runs again whenever the point or readiness changes. When readiness becomes false it returns
    // without touching state, and a later return to ready re-reads once more.
    LaunchedEffect(point, ready) {
        if (!ready) return@LaunchedEffect
        // A successful re-read overwrites the field, including anything typed before the device
        // became ready. A failed read leaves the text as it was, but reading is still cleared.
        if (model.readNow(point)) asNumber(point, point.presentValue)?.let { text = fmt(decimals, it) }
        reading = false
    }

    SetScaffold(point.getDescription(), model.fileName, actions, onBack) {
        PointHeader(
            point = point,
            value = when {
                // The header value comes from the model's values map by register, not from the
                // field. It therefore keeps showing the device's value while the user edits.
                reading -> "reading..."
                else -> "${point.displayValue(values[point.register])} ${point.getUnits()}"
            },
        )

        // --- the value editor: text field, with +/- when Min is negative ---
        val range = max - min
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Any edit resets the status to Idle, so an old result card disappears as soon as the
            // text changes. A scaling above 1 divides raw values and can yield fractions, so that
            // case gets the decimal keyboard.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it; sendState = SendState.Idle },
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (point.scaling > 1) KeyboardType.Decimal else KeyboardType.Number,
                ),
                label = { Text(point.getUnits()) },
                singleLine = true,
            )
            // Toggles a leading minus. For example, "12" becomes "-12" and back to "12". On an
            // empty field it gives "-", which does not parse, so Send stays off.
            if (min < 0) {
                OutlinedButton(
                    onClick = {
                        text = if (text.startsWith("-")) text.drop(1) else "-$text"
                        sendState = SendState.Idle
                    },
                    modifier = Modifier.padding(start = 8.dp),
                ) { Text("+/-") }
            }
        }

        // --- slider step, sized to the range and shown as coloured pads ---
        // The default step follows Max: 100 above 999, 10 above 99, otherwise 1.
        val steps = listOf(1, 10, 100).filter { it == 1 || it * 1.0 <= range }
        // Step 1 is always offered, and 10 or 100 only if they fit in Max minus Min. For example,
        // a range of 50 offers [1, 10], and a range of 5 offers only [1].
        val want = when {
            max > 999 -> 100.0
            max > 99 -> 10.0
            else -> 1.0
        }
        // Picks the offered step nearest the wanted one. For example, with Min 950 and Max 1000
        // the wanted step is 100, but only [1, 10] fit, so 10 wins. The list always holds 1, so
        // the fallback is not reached. The choice is kept until the point changes.
        var selectedStep by remember(point) { mutableStateOf(steps.minByOrNull { abs(it - want) } ?: 1) }
        val step = 1.0 * selectedStep

        // --- slider, synced with the field ---
        if (range > 0) {
            // The thumb follows the field. A comma is read as a dot, unparsable text puts the
            // thumb at Min, and a typed value out of range is pinned to the nearer end.
            val sliderValue = (text.replace(',', '.').toDoubleOrNull() ?: min)
                .coerceIn(min, max)
                .toFloat()
            // Shown only for a positive range. A drag snaps to Min plus whole steps and is then
            // clamped. For example, Min 0 and step 10 with the thumb at 57.3 gives round(5.73) =
            // 6, so 60. Min -5 and step 10 at 12 gives round(1.7) = 2, so 15.
            Slider(
                value = sliderValue,
                onValueChange = {
                    val snapped = (min + round((it - min) / step) * step).coerceIn(min, max)
                    text = fmt(decimals, snapped)
                    sendState = SendState.Idle
                },
                valueRange = min.toFloat()..max.toFloat(),
            )
        }
        // The Min and Max labels use the same decimals as the field, so they read the same way as
        // typed values.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Min: ${fmt(decimals, min)}", style = MaterialTheme.typography.labelMedium)
            Text("Max: ${fmt(decimals, max)}", style = MaterialTheme.typography.labelMedium)
        }

        Spacer(Modifier.height(10.dp))
        Text("Slider step", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The pads are drawn even when there is no slider; a range of zero or less then offers
            // only "1". The selected pad is drawn in a second, fixed colour.
            steps.forEach { option ->
                val selected = option == selectedStep
                Surface(
                    onClick = { selectedStep = option },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(6.dp),
                    color = Color(if (selected) 0xFFBDBDBD else 0xFFF0F0F0),
                ) { Text(option.toString()) }
            }
        }

        Spacer(Modifier.height(20.dp))
        // Send needs a parsable number and no write in progress. "12,5" counts as valid because
        // the comma is read as a dot.
        val enabled = sendState !is SendState.Sending &&
            text.replace(',', '.').toDoubleOrNull() != null
        // The value is clamped and reformatted before sending, so the field shows exactly what was
        // written. The same text appears in any mismatch message.
        Button(
            onClick = { SetValueScreenSendClick(min, max, scope, textState, decimals, sendStateHolder, point, model) },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = enabled,
            shape = RoundedCornerShape(8.dp),
        ) { Text("Send") }

        Spacer(Modifier.height(20.dp))
        SendStatus(sendState)
    }
}

internal fun fmt(decimals: Int, value: Double) = "%.${decimals}f".format(Locale.US, value)

/**
 * Divides the raw device value by the point's scaling, so raw 215 with scaling 10 gives 21.5. A
 * null from rawValue gives null.
 */
private fun asNumber(point: ProfilePoint, s: String?): Double? =
    point.rawValue(s)?.let { it.toDouble() / point.scaling }

/** One-off setting screen for an enum point: options as radio rows, Send enabled once chosen. */
@Composable
fun SetEnumScreen(
    model: DeviceModel,
    point: ProfilePoint,
    actions: DeviceActions,
    onBack: () -> Unit,
) {
    val values by model.values.collectAsState()
    val scope = rememberCoroutineScope()
    // A point without Enum options shows no radio rows, and Send stays disabled.
    val options = point.Enum.orEmpty()
    // The device's raw value is taken as the option index, and -1 means nothing is selected.
    val selectedState = remember { mutableStateOf(point.rawValue(point.presentValue)?.toInt() ?: -1) }
    var selected by selectedState
    val sendStateHolder = remember { mutableStateOf<SendState>(SendState.Idle) }
    var sendState by sendStateHolder
    var reading by remember { mutableStateOf(true) }
    val device = actions.device
    val ready = device != null && device.state == ConnectionState.READY && !device.reading
    LaunchedEffect(point, ready) {
        if (!ready) return@LaunchedEffect
        // This follows the same re-read rule as the value screen: only a successful read replaces
        // the selection, including one the user already made.
        if (model.readNow(point)) point.rawValue(point.presentValue)?.let { selected = it.toInt() }
        reading = false
    }

    SetScaffold(point.getDescription(), model.fileName, actions, onBack) {
        // Enum points show the label from displayValue with no units.
        PointHeader(
            point,
            if (reading) "reading..." else point.displayValue(values[point.register]),
        )
        Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
            Column {
                // An option's position in the list is its value on the device.
                options.forEachIndexed { index, option ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = selected == index,
                            // A pending write keeps its Sending state, so Send stays off until it ends.
                            onClick = { selected = index; if (sendState !is SendState.Sending) sendState = SendState.Idle },
                        )
                        Text(option)
                    }
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        // If the device reports an index outside the options, for example 7 with three options, no
        // radio is checked. Send then stays off until the user picks one.
        val enabled = sendState !is SendState.Sending && selected in options.indices
        // SetEnumScreenSend is called while composing, and its return value becomes the click
        // handler. It gets the state holders rather than their current values.
        Button(
            // The index is written, and the label is used only in the status message.
            onClick = SetEnumScreenSend(scope, selectedState, sendStateHolder, point, options, model),
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = enabled,
            shape = RoundedCornerShape(8.dp),
        ) { Text("Send") }
        Spacer(Modifier.height(20.dp))
        // The result card sits under the Send button and clears back to Idle on the next
        // selection, unless a write is still pending.
        SendStatus(sendState)
    }
}

/**
 * Interpret a verified write. The device may clamp or refuse a value, so a write counts as
 * confirmed only once the device reports back what it stored. [requested] is the text or
 * enum label the user asked for.
 */
internal fun interpret(point: ProfilePoint, requested: String, r: WriteResult): SendState = when (r) {
    is WriteResult.Confirmed -> SendState.Confirmed("Written to the device and confirmed: ${point.displayValue(r.hex)}")
    is WriteResult.Mismatch -> SendState.Failed(
        "The device reports ${point.displayValue(r.hex)} instead of $requested. The device may have limited the value.",
    )
    is WriteResult.Rejected -> SendState.Failed("The device refused the value.")
    is WriteResult.NoReply -> SendState.Failed("No reply from the device. The write is not confirmed.")
}
