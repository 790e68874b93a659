// Stand-in for a piece of the phone's network stack: Robolectric's Network lacks the name lookup
// (InetAddress.getAllByNameOnNet) that Android's own HTTP stack calls from Network.openConnection; this shadow
// answers Network.getAllByName with the JVM's lookup, so the app's requests over a Network reach this machine.
// Registered in src/test/resources/robolectric.properties (only one Network shadow per run).
package stubs

import android.net.Network
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import java.net.InetAddress

@Implements(Network::class)
class WifiNetworkShadow : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
