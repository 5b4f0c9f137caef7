package sk.privelix.reg

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AwayRouteTest : AppTest() {
    private fun pairOverLan() { click("Systém"); click("Spárovať tento telefón"); said("Telefón je spárovaný") }

    @Test fun lostLanGoesOverToTheRelayAndWritesTravelThere() {
        connect()
        pairOverLan()
        unit.dropLan()
        waitFor("away") { model.away.value }
        assertEquals("mimo domu", model.base.value)
        waitFor("status over the relay") { !model.offline.value }
        model.circuit(1, true, 40.0)
        waitFor("setpoint over the relay") { circuit(1)["setpoint"].asDouble == 40.0 }
        assertTrue(relay.commands.contains("POST /api/circuit/1"))
    }

    @Test fun factoryResetIsRefusedAway() {
        connect()
        pairOverLan()
        unit.dropLan()
        waitFor("away") { model.away.value && !model.offline.value }
        click("Výrobné nastavenia")
        click("Obnoviť")
        said("Továrenské nastavenie je len v domácej sieti")
        assertFalse(unit.seen.contains("POST /api/system/factory-reset"))
    }

    @Test fun refusedHelloStopsTheRetries() {
        model.remoteId = "p1"; model.remoteToken = "stale"
        model.startRemote()
        said("Vzdialené spojenie treba znova spárovať doma")
        val hellos = relay.hellos.get()
        repeat(50) { waitFor("time") { true }; Thread.sleep(5) }
        assertEquals(1, hellos)
        assertEquals(hellos, relay.hellos.get())
        assertTrue(model.offline.value)
    }
}
