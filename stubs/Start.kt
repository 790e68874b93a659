// The start runner: runs the app as a user would, under Robolectric (which stands in for the phone).
// `mvn -q test -Dtest=Start -Dtaps='Text 1,Text 2,Field label=value'` starts MainActivity, prints the screen's text,
// taps (or types into) each item in turn printing the text after each step, and writes target/start.png. A comma
// followed by a space belongs to the text ('Also restore address, ...'). A step `wait N` lets N ms pass (real time
// too, as for every step here), `BACK` presses the phone's Back button.
// It does the phone's part only: Bluetooth on, permissions granted, the phone's files and share/picker screens
// (Documents); and powers on the BLE controllers (BleControllers)
// and the Wi-Fi module (WifiModule), the app's module address pointed at it (-Dwifibridge=off: a module without
// the TCP bridge, so the app goes over /flex).
package stubs

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import com.pelnelio.bgxempty.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Start {
    @Test fun start() {
        val app: Application = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        BleControllers.attach()
        WifiModule.attach(bridge = System.getProperty("wifibridge") != "off")
        if (System.getProperty("updates") == "on") UpdateServer.attach(app)
        Documents.attach()
        Phone.realTime = true
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Phone.settle()
        println("=== SmartConfig ===\n" + Phone.texts().joinToString("\n"))
        for (step in System.getProperty("taps", "").split(Regex(",(?! )")).map { it.trim() }.filter { it.isNotEmpty() }) {
            if (step.startsWith("wait ")) Phone.settle(step.substringAfter(' ').toLong()) else {
                when {
                    step == "BACK" -> Phone.back(activity)
                    '=' in step -> Phone.type(step.substringBefore('='), step.substringAfter('='))
                    else -> Phone.tap(step)
                }
                Phone.settle(2000)
            }
            if (Documents.serve(activity).onEach { println("phone: $it") }.isNotEmpty()) Phone.settle(2000)
            println("--- after '$step' ---\n" + Phone.texts().joinToString("\n"))
        }
        println("screenshot: " + Phone.screenshot(File("target/start.png")).absolutePath)
    }
}
