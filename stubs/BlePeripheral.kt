// Stand-in for a controller's BLE module (a device: not rebuilt), through Robolectric's Bluetooth shadows. While powered
// it advertises its service and name once a second to the running scans that match, takes every GATT connection made
// to it and serves the GATT setup of the app's transports:
//  - Nordic UART: RX (write), TX (notify) + CCCD;
//  - xPress/BGX: RX (write without response; credit indications), TX (notify; credit writes from the app), MODE
//    (read/write/notify; the module passes data on only in stream mode 1), CCCDs. The module grants [receiveCredit]
//    bytes (64) when the app grants it credit, and gives credit back for what it took in; it sends only within
//    the credit the app granted.
// Text written to RX goes to the Controller, its replies go back as TX notifications. Callbacks reach the app on the
// main looper, later, like a phone's. The controller's measured value ([measured]) creeps up by one every 3 s.
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic as Ch
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

@Suppress("DEPRECATION")
class BlePeripheral(val address: String, val name: String, val kind: Service, val controller: Controller,
                    private val measured: Int = if (kind == Service.NORDIC_UART) 102 else 100) {
    enum class Service(val uuid: String, val rx: String, val tx: String, val mode: String?) {
        NORDIC_UART("6E400001-B5A3-F393-E0A9-E50E24DCCA9E", "6E400002-B5A3-F393-E0A9-E50E24DCCA9E",
            "6E400003-B5A3-F393-E0A9-E50E24DCCA9E", null),
        XPRESS("331a36f5-2459-45ea-9d95-6142f0c4b307", "a9da6040-0823-4995-94ec-9ce41ca28833",
            "a73e9a10-628f-4494-a099-12efaf72258f", "75a9f022-af03-4e41-b4bc-9de90a47d50b"),
    }

    /** Signal strength the phone sees while scanning (a little stronger, wavering, once connected). */
    var rssi = -58
    /** Every GATT write the module received: "RX:..." data, "TX:..." / "MODE:..." control bytes in hex. */
    val writes = mutableListOf<String>()
    var powered = false
        private set
    /** Receive buffer the BGX module grants the app, in bytes. */
    var receiveCredit = 64
    val connected: Boolean get() = gatt != null

    private val bgx = kind == Service.XPRESS
    private val cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private val service = BluetoothGattService(UUID.fromString(kind.uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val rx = Ch(UUID.fromString(kind.rx),
        if (bgx) Ch.PROPERTY_WRITE_NO_RESPONSE or Ch.PROPERTY_WRITE or Ch.PROPERTY_NOTIFY
        else Ch.PROPERTY_WRITE or Ch.PROPERTY_WRITE_NO_RESPONSE, Ch.PERMISSION_WRITE)
    private val tx = Ch(UUID.fromString(kind.tx),
        Ch.PROPERTY_NOTIFY or if (bgx) Ch.PROPERTY_WRITE_NO_RESPONSE else 0, Ch.PERMISSION_READ or Ch.PERMISSION_WRITE)
    private val mode = kind.mode?.let {
        Ch(UUID.fromString(it), Ch.PROPERTY_READ or Ch.PROPERTY_WRITE or Ch.PROPERTY_NOTIFY, Ch.PERMISSION_READ or Ch.PERMISSION_WRITE)
    }
    private val notifying = mutableSetOf<UUID>()
    private var rssiReads = 0
    /** BGX bus mode: 2 = local command mode at power-on, 1 = stream. */
    private var busMode: Byte = 2
    /** Bytes the app lets the module send (BGX). */
    private var sendCredit = 0
    private val pending = ArrayDeque<ByteArray>()
    private val main = Handler(Looper.getMainLooper())
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private var gatt: BluetoothGatt? = null
    private lateinit var app: BluetoothGattCallback

    init {
        for (c in listOfNotNull(rx, tx, mode)) {
            if (c.properties and Ch.PROPERTY_NOTIFY != 0) c.addDescriptor(BluetoothGattDescriptor(cccd,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            c.value = ByteArray(0)
            service.addCharacteristic(c)
        }
        mode?.value = byteArrayOf(busMode)
    }

    val device: BluetoothDevice get() = adapter.getRemoteDevice(address)

    private val advertising = object : Runnable {
        override fun run() { if (powered) { advertise(); main.postDelayed(this, 1000) } }
    }
    private val measuring = object : Runnable {
        override fun run() {
            if (!powered) return
            synchronized(controller) { controller.p[measured]?.let { controller.p[measured] = it + 1 } }
            main.postDelayed(this, 3000)
        }
    }

    /** Power on: take every GATT connection made to the device, advertise, measure. */
    fun powerOn() {
        powered = true
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { g -> onGatt(g) }
        main.post(advertising)
        main.postDelayed(measuring, 3000)
    }

    /** Power off: stops advertising and drops the link, as a switched-off device does. */
    fun powerOff() {
        powered = false
        gatt?.let { g -> main.post { app.onConnectionStateChange(g, 8, BluetoothGatt.STATE_DISCONNECTED) } }
        gatt = null
    }

    private fun advertise() {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(service.uuid.leastSignificantBits).putLong(service.uuid.mostSignificantBits).array()
        val n = name.toByteArray()
        val adv = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((n.size + 1).toByte(), 0x09) + n
        val result = ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, SystemClock.elapsedRealtimeNanos())
        shadowOf(adapter.bluetoothLeScanner).activeScans
            .filter { s -> s.scanFilters().isNullOrEmpty() || s.scanFilters().any { it.matches(result) } }
            .forEach { s -> s.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    private fun onGatt(g: BluetoothGatt) {
        if (!powered) return
        val sg = shadowOf(g)
        sg.addDiscoverableService(service)
        listOfNotNull(rx, tx, mode).filter { it.properties and Ch.PROPERTY_NOTIFY != 0 }.forEach(sg::allowCharacteristicNotification)
        sg.setRssi(rssi)
        app = sg.gattCallback
        sg.setGattCallback(Relay())
        gatt = g
        notifying.clear(); busMode = 2; mode?.value = byteArrayOf(busMode); sendCredit = 0; pending.clear()
        main.post { sg.notifyConnection(address) }
    }

    private fun notify(c: Ch, bytes: ByteArray) {
        val g = gatt ?: return
        if (c.uuid !in notifying) return
        main.post { c.value = bytes; app.onCharacteristicChanged(g, c, bytes) }
    }

    /** Replies go out as TX notifications of at most 20 bytes; over BGX only within the credit the app granted. */
    private fun send(text: String) {
        text.toByteArray(Charsets.US_ASCII).asIterable().chunked(20).forEach { pending.add(it.toByteArray()) }
        while (pending.isNotEmpty() && (!bgx || sendCredit >= pending.first().size)) {
            val chunk = pending.removeFirst()
            if (bgx) sendCredit -= chunk.size
            notify(tx, chunk)
        }
    }

    private fun onWrite(c: Ch, bytes: ByteArray) {
        when (c.uuid) {
            rx.uuid -> {
                writes += "RX:" + String(bytes, Charsets.US_ASCII)
                if (bgx && busMode != 1.toByte()) return
                controller.receive(String(bytes, Charsets.US_ASCII)).forEach(::send)
                // BGX: the bytes taken in are given back to the app as credit
                if (bgx) notify(rx, byteArrayOf(1, (bytes.size and 0xFF).toByte(), (bytes.size shr 8).toByte()))
            }
            tx.uuid -> {
                writes += "TX:" + bytes.joinToString("") { "%02X".format(it) }
                if (bytes.size != 3) return
                val granted = (bytes[1].toInt() and 0xFF) or ((bytes[2].toInt() and 0xFF) shl 8)
                sendCredit = if (bytes[0] == 0.toByte()) granted else sendCredit + granted
                // the app's first grant opens the module's receive buffer: 64 bytes
                if (bytes[0] == 0.toByte()) notify(rx, byteArrayOf(0, receiveCredit.toByte(), (receiveCredit shr 8).toByte()))
                send("")
            }
            mode?.uuid -> {
                writes += "MODE:" + bytes.joinToString("") { "%02X".format(it) }
                busMode = bytes.firstOrNull() ?: busMode
                mode.value = byteArrayOf(busMode)
            }
        }
    }

    /** Sees each shadow callback first, then hands it to the app on the main looper. */
    private inner class Relay : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, s: Int, n: Int) {
            if (n == BluetoothGatt.STATE_DISCONNECTED) gatt = null
            main.post { app.onConnectionStateChange(g, s, n) }
        }
        override fun onServicesDiscovered(g: BluetoothGatt, s: Int) { main.post { app.onServicesDiscovered(g, s) } }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, s: Int) {
            if (d.uuid == cccd) {
                val on = d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                if (on) notifying += d.characteristic.uuid else notifying -= d.characteristic.uuid
            }
            main.post { app.onDescriptorWrite(g, d, s) }
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: Ch, s: Int) {
            val bytes = c.value.copyOf()
            main.post { app.onCharacteristicWrite(g, c, s) }
            if (powered) onWrite(c, bytes)
        }
        override fun onCharacteristicRead(g: BluetoothGatt, c: Ch, v: ByteArray, s: Int) {
            main.post { app.onCharacteristicRead(g, c, v, s) }
        }
        override fun onReadRemoteRssi(g: BluetoothGatt, r: Int, s: Int) {
            val now = rssi + listOf(6, 4, 5, 3)[rssiReads++ % 4]   // the phone is closer once connected; it wavers
            main.post { app.onReadRemoteRssi(g, now, s) }
        }
    }
}
