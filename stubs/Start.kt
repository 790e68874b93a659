// The start runner: runs the app as a user would, under Robolectric (which stands in for the phone).
// `mvn -q test -Dtest=Start -Dtaps='Text 1,Text 2,Field label=value'` starts MainActivity, prints the screen's text,
// taps (or types into) each item in turn printing the text after each step, and writes target/start.png.
// It does the phone's part only: Bluetooth on, permissions granted.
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
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Phone.settle()
        println("=== SmartConfig ===\n" + Phone.texts().joinToString("\n"))
        for (step in System.getProperty("taps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            if ('=' in step) Phone.type(step.substringBefore('='), step.substringAfter('=')) else Phone.tap(step)
            Phone.settle(2000)
            println("--- after '$step' ---\n" + Phone.texts().joinToString("\n"))
        }
        println("screenshot: " + Phone.screenshot(File("target/start.png")).absolutePath)
    }
}
