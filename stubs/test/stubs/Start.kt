// The host's part for the README's start command (mvn test -Dtest=Start): Robolectric boots App from the
// manifest, as Android would, with the stand-ins up; this prints the app's state.
package stubs

import ai.telretix.net.AskComputer
import ai.telretix.net.Asks
import ai.telretix.net.Net
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        Gateway.start()
        println("Net: ${Net.state.value}")
        println("AskComputer: ${AskComputer.state.value}")
        println("Asks: ${Asks.state.value}")
    }
}
