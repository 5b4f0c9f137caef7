/*
 * Robolectric tests of the dashboard: live status pushes, circuit and heat pump writes, the source
 * switch and the circuit detail, each checked against the unit's stored state.
 */
package sk.privelix.reg

import org.junit.Assert.assertEquals
import org.junit.Test

class DashScreenTest : AppTest() {
    @Test fun statusChangesArePushedLive() {
        connect()
        shows("Vonku 4.5 °C")
        waitFor("status socket") { unit.listening == 1 && unit.seen.contains("GET /api/status") }
        idle(1000)   // the first read's answer lands before the push, not after it
        // handle alone changes the state without pushing it; changed then sends the new status
        // down the open socket.
        unit.handle("POST", "/api/circuit/2", """{"name":"Podkrovie"}""")
        unit.changed()
        shows("Podkrovie")
    }

    @Test fun circuitWriteReachesTheUnit() {
        connect()
        click("Zapnutý okruh 2")
        // A decimal comma is typed; the unit must end up with 41.5.
        type("Žiadaná teplota okruhu 2", "41,5")
        click("Uložiť okruh 2")
        waitFor("setpoint 41.5") { circuit(2)["setpoint"].asDouble == 41.5 }
        assertEquals(false, circuit(2)["enabled"].asBoolean)
    }

    @Test fun tappingACircuitShowsItInFull() {
        connect()
        click("Prízemie")
        shows("Žiadaná 35.0 °C, účinná 35.0 °C")
        shows("Ventil 40.0 % open")
        // SUPPLY_1 has no sensor, so its reading is 0.0 with ok false.
        shows("Prívod 0.0 °C (!)")
    }

    @Test fun sourceButtonSwitchesTheSource() {
        connect()
        click("Zdroj tepla")
        click("Špirála")
        shows("Fáza spiral · cieľ spiral")
        assertEquals("spiral", unit.status.getAsJsonObject("source")["target"].asString)
    }

    @Test fun heatPumpSettingsAreSaved() {
        connect()
        click("Zdroj tepla")
        type("Zapnúť pod °C", "30")
        type("Min. chod min", "15")
        click("Uložiť čerpadlo")
        val hp = unit.status.getAsJsonObject("heatpump")
        waitFor("heat pump saved") { hp["on_below"].asDouble == 30.0 }
        // 15 minutes are stored as 15 × 60 = 900 seconds.
        assertEquals(900, hp["min_on_s"].asInt)
    }
}
