/*
 * Edits the unit's configuration. On entry it asks the model to load the config and the sensors,
 * then builds sections for regulation mode, heating curves, limits, night mode, legionella,
 * circuit names and pump times, and sensor roles. Each field's text is remembered under the value
 * it was seeded from, so a reloaded config with a different value replaces it, while typing alone
 * does not. Nothing is sent until a section's button calls its model method with the parsed
 * values. Unreadable text falls back to the config's current value or a fixed default.
 */
package sk.privelix.reg

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The order in which the role rows are listed; sensorRole names these five, and any other role
 * would show as raw text.
 */
private val ROLES = listOf("RETURN_1", "RETURN_2", "OUTDOOR", "TANK", "SUPPLY_1")

/**
 * 390 gives "06:30"; there is no range check, so 1500 gives "25:00".
 */
private fun hhmm(min: Int) = "%02d:%02d".format(min / 60, min % 60)

/** "6:30" gives 390; a plain number is taken as minutes. */
private fun minutes(text: String, old: Int): Int {
    // "6:30" splits into two parts and gives 6 * 60 + 30 = 390. "7" gives 7. A non-numeric hour or
    // minute returns old. "6:30:15" ignores the third part and still gives 390. The result is not
    // range-checked here.
    val p = text.trim().split(':')
    val h = p[0].toIntOrNull() ?: return old
    return if (p.size == 1) h else h * 60 + (p[1].toIntOrNull() ?: return old)
}

/**
 * "21,5" becomes 21.5; blank or unreadable text returns old.
 */
private fun num(text: String, old: Double) = text.trim().replace(',', '.').toDoubleOrNull() ?: old

/**
 * Keyed on value: when the config brings a different value, a fresh state seeded from it replaces
 * whatever was typed. A null value gives an empty field.
 */
@Composable
private fun field(value: Any?) = remember(value) { mutableStateOf(value?.toString() ?: "") }

// Nastavenia: regulácia, limity, nočný režim, legionela, okruhy a snímače.
@Composable
fun SettingsScreen(model: HeatModel) {
    // Keyed on Unit, so both loads run each time the screen enters composition.
    LaunchedEffect(Unit) { model.loadConfig(); model.loadSensors() }
    val cfg by model.config.collectAsState()
    val sensors by model.sensors.collectAsState()
    // Kept as State, not unwrapped, so sensorRole and the section helpers read the current value
    // themselves.
    val statusState = model.status.collectAsState()
    val readyState = model.configReady.collectAsState()
    val status = statusState.value
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Regulácia ${status?.regulation.orEmpty()}", style = MaterialTheme.typography.titleMedium)
        Row {
            OutlinedButton({ model.regulation("simple") }) { Text("Jednoduchá") }
            OutlinedButton({ model.regulation("equitherm") }) { Text("Ekvitermická") }
        }
        // The shared curve section gets the first element of each list; readyState goes in as
        // State for the callee to read.
        SettingsSectionContent(model, status?.regulation.orEmpty(), field(cfg.slope?.firstOrNull()), field(cfg.shift?.firstOrNull()),
            field(cfg.t_ref?.firstOrNull()), field(cfg.eq_min?.firstOrNull()), field(cfg.eq_max?.firstOrNull()), readyState)
        // Per-circuit curves show only when eq_linked is false: two sets, indices 0 and 1,
        // labelled 1 and 2.
        if (!cfg.eq_linked) for (i in 0..1) {
            val slope = field(cfg.slope?.getOrNull(i)); val shift = field(cfg.shift?.getOrNull(i))
            val min = field(cfg.eq_min?.getOrNull(i)); val max = field(cfg.eq_max?.getOrNull(i))
            Num("Sklon okruhu ${i + 1}", slope.value) { slope.value = it }
            Num("Posun okruhu ${i + 1} °C", shift.value) { shift.value = it }
            Num("Minimum okruhu ${i + 1} °C", min.value) { min.value = it }
            Num("Maximum okruhu ${i + 1} °C", max.value) { max.value = it }
            // Unreadable text falls back to the fixed values 0.8, 0.0, 18.0 and 45.0, not to the
            // loaded config.
            Button({ model.saveCircuitCurve(i, num(slope.value, 0.8), num(shift.value, 0.0), num(min.value, 18.0), num(max.value, 45.0)) },
                Modifier.fillMaxWidth()) { Text("Uložiť krivku okruhu ${i + 1}") }
        }

        Text("Limity", style = MaterialTheme.typography.titleMedium)
        val hyst = field(cfg.hysteresis); val summer = field(cfg.summer_c)
        val frostOut = field(cfg.frost_out_c); val frostRet = field(cfg.frost_ret_c)
        Num("Hysterézia °C", hyst.value) { hyst.value = it }
        Num("Letný limit °C", summer.value) { summer.value = it }
        Num("Mráz vonku °C", frostOut.value) { frostOut.value = it }
        Num("Mráz spiatočky °C", frostRet.value) { frostRet.value = it }
        // Each of the four falls back to its own current config value, so one bad field does not
        // zero the others.
        Button({ model.times(num(hyst.value, cfg.hysteresis), num(summer.value, cfg.summer_c), num(frostOut.value, cfg.frost_out_c),
            num(frostRet.value, cfg.frost_ret_c)) }, Modifier.fillMaxWidth()) { Text("Uložiť limity") }
        // Sends only the hysteresis, using the same text field as the limits button.
        OutlinedButton({ model.saveHysteresis(num(hyst.value, cfg.hysteresis)) }, Modifier.fillMaxWidth()) { Text("Uložiť len hysteréziu") }

        Text("Nočný režim", style = MaterialTheme.typography.titleMedium)
        // Keyed on the loaded flag, like field, so a reload resets the switch.
        val night = remember(cfg.night_on) { mutableStateOf(cfg.night_on) }
        // Keys are the formatted times, so a different minute value from the config resets the
        // text.
        val day = field(hhmm(cfg.day_min)); val nightStart = field(hhmm(cfg.night_min))
        val drop = field(cfg.night_drop); val dayDrop = field(cfg.day_drop)
        Toggle("Nočný útlm", night.value) { night.value = it }
        Num("Začiatok dňa (hh:mm)", day.value) { day.value = it }
        Num("Začiatok noci (hh:mm)", nightStart.value) { nightStart.value = it }
        Num("Nočný pokles °C", drop.value) { drop.value = it }
        Num("Denný pokles °C", dayDrop.value) { dayDrop.value = it }
        // Unreadable times keep the stored minutes; the drops parse through num.
        Button({ model.saveNight(night.value, minutes(day.value, cfg.day_min), minutes(nightStart.value, cfg.night_min),
            num(drop.value, cfg.night_drop), num(dayDrop.value, cfg.day_drop)) }, Modifier.fillMaxWidth()) { Text("Uložiť nočný režim") }

        Text("Legionela", style = MaterialTheme.typography.titleMedium)
        val leg = remember(cfg.legionella_on) { mutableStateOf(cfg.legionella_on) }
        // 604800 seconds shows as 7 days.
        val legAt = field(hhmm(cfg.legionella_min)); val legDays = field(cfg.legionella_period_s / 86400)
        Toggle("Ošetrenie proti legionele", leg.value) { leg.value = it }
        Num("Čas ošetrenia (hh:mm)", legAt.value) { legAt.value = it }
        Num("Perióda v dňoch", legDays.value) { legDays.value = it }
        // toIntOrNull does no comma handling, so "7,5" or blank text sends 7.
        Button({ model.saveLegionella(leg.value, minutes(legAt.value, cfg.legionella_min), legDays.value.toIntOrNull() ?: 7) },
            Modifier.fillMaxWidth()) { Text("Uložiť ošetrenie") }
        Row {
            // The label is told whether status.sys equals "legionella".
            Button({ model.startLegionella() }) { SettingsButtonLabel(status?.sys == "legionella") }
            OutlinedButton({ model.stopLegionella() }) { Text("Zastaviť ošetrenie") }
        }

        Text("Okruhy", style = MaterialTheme.typography.titleMedium)
        // Circuits come from the status, not the config; with no status this section is empty.
        status?.circuits.orEmpty().forEach { c ->
            val name = field(c.name); val minOn = field(c.min_on_s / 60); val minOff = field(c.min_off_s / 60)
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("Názov okruhu ${c.n}") }, singleLine = true)
            OutlinedButton({ model.circuitName(c.n, name.value) }) { Text("Uložiť názov okruhu ${c.n}") }
            Num("Min. chod čerpadla ${c.n} min", minOn.value) { minOn.value = it }
            Num("Min. stoj čerpadla ${c.n} min", minOff.value) { minOff.value = it }
            // The status's enabled flag and setpoint are sent unchanged with the minutes;
            // unreadable minutes send 1.
            OutlinedButton({ model.circuitTimes(c.n, c.enabled, c.setpoint, minOn.value.toIntOrNull() ?: 1, minOff.value.toIntOrNull() ?: 1) }) {
                Text("Uložiť časy okruhu ${c.n}")
            }
        }

        Text("Snímače", style = MaterialTheme.typography.titleMedium)
        ROLES.forEach { role ->
            val r = sensors.roles?.firstOrNull { it.role == role }
            // Keyed on nothing, so each role row keeps its typed text by position, and a
            // calibration does not clear it.
            val actual = remember { mutableStateOf("") }
            Row { SensorRoleLabel(role, statusState) }
            // A missing entry or a blank rom both count as unassigned.
            Text(if (r == null || r.rom.isBlank()) "nepriradený" else "${r.rom} · ${tempText(r.c, r.ok)} · úprava ${r.offset} °C")
            Num("Skutočná teplota – ${sensorRole(statusState, role)}", actual.value) { actual.value = it }
            Row {
                // The typed text goes to the model raw; it is not parsed here.
                OutlinedButton({ model.calibrate(role, actual.value) }) { Text("Kalibrovať") }
                OutlinedButton({ model.clearOffset(role) }) { Text("Vynulovať") }
            }
        }
        Button({ model.scanSensors() }, Modifier.fillMaxWidth()) { Text("Hľadať snímače") }
        // Lists found sensors, each with its own set of buttons.
        sensors.found.orEmpty().forEach { f ->
            Text("${f.rom} · ${tempText(f.c, f.ok)}")
            FlowRow { SettingsSensorButtons(model, f, statusState) }
        }
    }
}
