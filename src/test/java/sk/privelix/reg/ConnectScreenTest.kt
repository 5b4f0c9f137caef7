/*
 * Robolectric tests of the connect screen, covering the four ways to reach the unit (a typed
 * address, a UDP broadcast, the unit's own access point, a pairing code through the relay) and the
 * refusals on the way.
 */
package sk.privelix.reg

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ConnectScreenTest : AppTest() {
    @Test fun emptyAddressOpensNothingAndAnAddressOpensTheDash() {
        // The first activity the app starts is the runtime permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).nextStartedActivity.action)
        click("Otvoriť")
        shows("Adresa nie je zadaná")
        connect()
        assertEquals(unit.url, model.base.value)
    }

    @Test fun discoverFindsTheUnitByBroadcast() {
        click("Nájsť jednotku")
        said("Hľadám jednotku")
        shows("Vonku")
        assertEquals(unit.url, model.base.value)
    }

    @Test fun joinApOpensTheUnitsOwnAddress() {
        click("Pripojiť sa na sieť heat_reg")
        said("Potvrď sieť heat_reg")
        shows("Vonku")
        assertEquals("http://" + unit.address, model.base.value)
    }

    @Test fun unitRefusesUntilItsPasswordIsSaved() {
        unit.password = "tajne"
        type("Adresa jednotky", unit.address)
        click("Otvoriť")
        shows("Adresa: ${unit.url}")
        idle(3000)
        // A request without the password gets 401 before the unit's handle runs, so seen stays
        // empty.
        assertTrue(has("Jednotka je offline") && unit.seen.isEmpty())
        type("Heslo jednotky", "tajne")
        click("Uložiť heslo")
        connect()
        assertTrue(unit.seen.contains("GET /api/status"))
    }

    @Test fun pairingCodeLinksThePhoneThroughTheRelay() {
        // Switching remote access on through handle returns a fresh six-digit code that the unit
        // accepts for ten minutes.
        val code = JsonParser.parseString(unit.handle("POST", "/api/cloud", """{"remote":true}""").second.toString()).asJsonObject["code"].asString
        type("Kód na spárovanie", code)
        click("Spárovať kódom")
        said("Telefón je spárovaný")
        shows("Mimo domu, cez cloud")
        waitFor("status over the relay") { model.status.value?.fw == "1.4.0" }
        assertEquals("mimo domu", model.base.value)
    }

    @Test fun codeOfWrongLengthIsRefusedOnScreen() {
        type("Kód na spárovanie", "123")
        click("Spárovať kódom")
        shows("Kód má šesť číslic")
        assertEquals(0, relay.hellos.get())
    }
}
