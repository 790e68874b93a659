package co.uk.pellaren.smartconfig.ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import com.pelnelio.bgxempty.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BlePeripheral
import stubs.BleControllers
import stubs.Phone

/** The start the BLE job tests share: the phone's part (Bluetooth on, permissions), the named controllers
 *  powered on, MainActivity started; optionally SC-CR10 connected and opened at its Groups screen. */
object BleStart {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var activity: MainActivity

    /** The phone's back key. */
    fun back() = Phone.back(activity)

    fun phoneReady() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
    }

    fun start(vararg controllers: String = arrayOf(BleControllers.CR10, BleControllers.DI20)): Pair<MainActivity, List<BlePeripheral>> {
        phoneReady()
        val peripherals = BleControllers.attach(*controllers)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Phone.settle()
        return activity to peripherals
    }

    /** Starts with SC-CR10 alone and opens it: SCAN, Scan For Devices, Connect, View. */
    fun openCr10(): BlePeripheral {
        val (_, peripherals) = start(BleControllers.CR10)
        for (t in listOf("SCAN", "Scan For Devices", "Connect")) Phone.tap(t).also { Phone.settle(500) }
        Phone.settle(1500)
        Phone.tap("View")
        return peripherals.single()
    }
}
