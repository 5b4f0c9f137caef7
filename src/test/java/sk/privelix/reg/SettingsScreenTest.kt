/*
 * Robolectric tests of the settings screen: open() connects, opens Nastavenia and waits for the
 * config, then each test types into a field, taps a save button and waits until the unit's config,
 * status or sensor roles hold the new value. role() reads a role straight from the unit's sensor
 * list, not from the app. Offset arrays follow the unit's role order RETURN_1, RETURN_2, OUTDOOR,
 * TANK, SUPPLY_1.
 */
package sk.privelix.reg

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SettingsScreenTest : AppTest() {
    private fun open() { connect(); click("Nastavenia"); waitFor("config") { model.configReady.value } }
    private fun cfg(key: String) = unit.config[key]
    private fun role(r: String) = unit.handle("GET", "/api/sensors", null).second.asJsonObject
        .getAsJsonArray("roles").map { it.asJsonObject }.first { it["role"].asString == r }

    @Test fun curveSlotReplacesOnlyTheEditedCircuitUnlessLinked() {
        // curveSlot pads a missing or short list with the second argument, puts the new value at
        // the index, and with linked true puts it in both slots: null with default 40 and 50 at
        // index 0 gives [50, 40].
        assertEquals(listOf(30.0, 55.0), model.curveSlot(listOf(30.0), 40.0, 1, 55.0, false))
        assertEquals(listOf(50.0, 40.0), model.curveSlot(null, 40.0, 0, 50.0, false))
        assertEquals(listOf(7.0, 7.0), model.curveSlot(listOf(1.0, 2.0), 0.0, 1, 7.0, true))
        // Settings were never opened here, so the save is refused with a not-yet-loaded message.
        model.saveCircuitCurve(0, 1.0, 0.0, 18.0, 45.0)
        said("Nastavenie ešte nie je načítané")
    }

    @Test fun regulationModeIsSwitched() {
        open()
        click("Ekvitermická")
        waitFor("equitherm") { unit.status["regulation"].asString == "equitherm" }
    }

    @Test fun sharedCurveIsSaved() {
        open()
        type("Sklon", "1.2")
        click("Uložiť krivku")
        // Linked curves write the one slope into both circuit slots.
        waitFor("slope") { cfg("slope").toString() == "[1.2,1.2]" }
    }

    @Test fun eachCircuitGetsItsOwnCurveWhenNotLinked() {
        unit.config.addProperty("eq_linked", false)
        open()
        type("Sklon okruhu 2", "0.6")
        click("Uložiť krivku okruhu 2")
        // Unlinked, only circuit 2's slot changes and circuit 1 keeps the factory 0.8.
        waitFor("slope of circuit 2") { cfg("slope").toString() == "[0.8,0.6]" }
    }

    @Test fun limitsAndHysteresisAreSaved() {
        open()
        type("Letný limit °C", "16")
        click("Uložiť limity")
        waitFor("summer limit") { cfg("summer_c").asDouble == 16.0 }
        type("Hysterézia °C", "2.5")
        click("Uložiť len hysteréziu")
        waitFor("hysteresis") { cfg("hysteresis").asDouble == 2.5 }
    }

    @Test fun nightModeIsSaved() {
        open()
        click("Nočný útlm")
        type("Začiatok noci (hh:mm)", "21:30")
        click("Uložiť nočný režim")
        // 21:30 is stored as 21 × 60 + 30 = 1290 minutes after midnight.
        waitFor("night") { cfg("night_on").asBoolean && cfg("night_min").asInt == 1290 }
    }

    @Test fun legionellaIsSavedStartedAndStopped() {
        open()
        click("Ošetrenie proti legionele")
        type("Perióda v dňoch", "3")
        click("Uložiť ošetrenie")
        // Three days are 3 × 86400 = 259200 seconds.
        waitFor("legionella") { cfg("legionella_on").asBoolean && cfg("legionella_period_s").asInt == 259200 }
        click("Spustiť teraz")
        shows("Ošetrenie beží")
        click("Zastaviť ošetrenie")
        said("Ošetrenie sa zastavuje")
        waitFor("stopped") { unit.status["sys"].asString == "run" }
    }

    @Test fun circuitNameAndPumpTimesAreSaved() {
        open()
        type("Názov okruhu 2", "  Podkrovie ")
        click("Uložiť názov okruhu 2")
        waitFor("name") { circuit(2)["name"].asString == "Podkrovie" }
        type("Min. chod čerpadla 1 min", "90")
        click("Uložiť časy okruhu 1")
        waitFor("pump times") { circuit(1)["min_on_s"].asInt == 3600 }
    }

    @Test fun calibrationSetsOneOffsetAndKeepsTheOthers() {
        // The first offset belongs to RETURN_1, the first role the unit lists.
        unit.handle("POST", "/api/config", """{"offset":[0.3,0.0,0.0,0.0]}""")
        open()
        waitFor("sensors") { model.sensors.value.roles != null }
        type("Skutočná teplota – Vonku", "5,0")
        click("Kalibrovať", 2)
        said("Kalibrácia uložená")
        // OUTDOOR reads 4.5 °C raw, so a true 5.0 °C gives an offset of 0.5.
        assertEquals(0.5, role("OUTDOOR")["offset"].asDouble, 1e-9)
        assertEquals(0.3, role("RETURN_1")["offset"].asDouble, 1e-9)
    }

    @Test fun calibrationRefusesAnEmptyOrImpossibleTemperature() {
        open()
        waitFor("sensors") { model.sensors.value.roles != null }
        click("Kalibrovať", 2)
        said("Zadaj skutočnú teplotu")
        type("Skutočná teplota – Vonku", "200")
        click("Kalibrovať", 2)
        said("Skutočná teplota je mimo rozsahu snímača")
        // SUPPLY_1 has no sensor, so its reading is not ok and calibration is refused.
        type("Skutočná teplota – Prívod – Prízemie", "30")
        click("Kalibrovať", 4)
        said("Snímač nemá ustálenú teplotu")
        assertFalse(unit.seen.contains("POST /api/config"))
    }

    @Test fun offsetIsCleared() {
        // The third offset, 1.0, lands on OUTDOOR.
        unit.handle("POST", "/api/config", """{"offset":[0.0,0.0,1.0,0.0]}""")
        open()
        waitFor("sensors") { model.sensors.value.roles != null }
        click("Vynulovať", 2)
        said("Úprava je vynulovaná")
        assertEquals(0.0, role("OUTDOOR")["offset"].asDouble, 1e-9)
    }

    @Test fun scannedSensorIsAssignedToARole() {
        open()
        click("Hľadať snímače")
        // 28AA06 is the one bus sensor that no role uses.
        shows("28AA06 · 22.1 °C")
        click("Prívod – Prízemie", -1)
        waitFor("assigned") { role("SUPPLY_1")["rom"].asString == "28AA06" }
    }
}
