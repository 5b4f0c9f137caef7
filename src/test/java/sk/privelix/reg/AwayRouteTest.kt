/*
 * Robolectric tests of the away route: each pairs the phone at home, cuts the unit's LAN side and
 * checks what then goes through the cloud relay, what is refused and what error comes back.
 */
package sk.privelix.reg

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AwayRouteTest : AppTest() {
    /** Paired at home, then the LAN is lost: the app goes over to the relay. */
    private fun goAway() {
        connect()
        click("Systém"); click("Spárovať tento telefón"); said("Telefón je spárovaný")
        // From here the unit's HTTP server drops every request at the start and closes its status
        // sockets.
        unit.dropLan()
        waitFor("away") { model.away.value }
        assertEquals("mimo domu", model.base.value)
        waitFor("hello over the relay") { relay.phonesLinked == 1 && !model.offline.value }
    }

    @Test fun lostLanGoesOverToTheRelayAndWritesTravelThere() {
        goAway()
        model.circuit(1, true, 40.0)
        waitFor("setpoint over the relay") { circuit(1)["setpoint"].asDouble == 40.0 }
        assertTrue(relay.commands.contains("POST /api/circuit/1"))
    }

    @Test fun homeOnlyJobsAreRefusedAway() {
        goAway()
        click("Výrobné nastavenia")
        click("Obnoviť")
        said("Továrenské nastavenie je len v domácej sieti")
        model.upload(Uri.EMPTY)
        said("Súbor firmvéru sa nahráva len v domácej sieti")
        assertFalse(unit.seen.contains("POST /api/system/factory-reset"))
    }

    @Test fun unitOffTheRelayTurnsAWriteIntoItsError() {
        goAway()
        // The relay now sends each phone an offline frame and acks every command with ok false and
        // the error said below.
        relay.unitDown = true
        waitFor("offline") { model.offline.value }
        model.source("spiral")
        said("Jednotka je offline")
        assertEquals("hp", unit.status.getAsJsonObject("source")["target"].asString)
    }

    @Test fun refusedHelloStopsTheRetries() {
        model.remoteId = "p1"; model.remoteToken = "stale"
        model.startRemote()
        said("Vzdialené spojenie treba znova spárovať doma")
        // With one hello still counted after ten idle seconds, the refused hello was not retried.
        idle(10_000)
        assertEquals(1, relay.hellos.get())
        assertTrue(model.offline.value)
    }
}
