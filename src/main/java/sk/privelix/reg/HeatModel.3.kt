package sk.privelix.reg

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * The order here sets each sensor's position in the offset array sent to the unit.
 */
private val SENSOR_ROLES = listOf("RETURN_1", "RETURN_2", "OUTDOOR", "TANK", "SUPPLY_1")

class HeatModel(application: Application) : AndroidViewModel(application) {

    // Eight buffered slots let tryEmit return at once while collectors catch up; once they are
    // full, tryEmit returns false and the message is dropped.
    private val _message = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val message: SharedFlow<String> = _message.asSharedFlow()

    var api: HeatApi? = null
        private set

    /** Mimo domácej siete: príkazy idú cez vzdialené volanie namiesto priamo na jednotku. */
    private val _away = MutableStateFlow(false)

    private val _sensors = MutableStateFlow(Sensors())

    fun calibrate(roleCode: String, actualText: String) = viewModelScope.launch {
        dispatchCalibrate(roleCode, actualText, _sensors.value.roles ?: emptyList())
    }

    fun clearOffset(roleCode: String) = viewModelScope.launch {
        val roles = _sensors.value.roles ?: emptyList()
        if (writeOffset(roleCode, 0.0, roles)) _message.tryEmit("Úprava je vynulovaná")
    }

    /** Zapíše offset jedného snímača a pošle aj súčasné offsety ostatných. */
    private suspend fun writeOffset(roleCode: String, value: Double, roles: List<SensorRole>): Boolean {
        // Fails when roles are empty, or when the role is unknown or not loaded.
        if (!SENSOR_ROLES.filter { r -> roles.any { it.role == r } }.contains(roleCode)) {
            _message.tryEmit("Snímače ešte nie sú načítané")
            return false
        }
        // Every loaded role is sent with its current offset, so changing one sensor keeps the
        // others. A missing offset becomes 0.0. Example: RETURN_1=0.5 and OUTDOOR=-1.0 loaded,
        // OUTDOOR set to 0.2, gives [0.5, 0.2].
        val offsets = SENSOR_ROLES.filter { r -> roles.any { it.role == r } }
            .map { r -> if (r == roleCode) value else (roles.firstOrNull { it.role == r }?.offset ?: 0.0) }
        val body = mapOf("offset" to offsets)
        val ok = if (_away.value) {
            val res = remoteCall("POST", "/api/config", body)
            (res as? JsonObject)?.get("ok")?.asBoolean == true || run {
                _message.tryEmit(
                    ((res as? JsonObject)?.get("error")?.asString) ?: "Jednotka je nedostupná")
                false
            }
        } else {
            val unit = api ?: run { _message.tryEmit("Najprv nájdi jednotku"); return false }
            try {
                unit.config(body)
                true
            } catch (e: Throwable) {
                _message.tryEmit(e.message ?: "požiadavka zlyhala")
                false
            }
        }
        if (ok) {
            // Sensors are reloaded only after a successful write, so stored offsets match the
            // unit.
            if (!_away.value) refresh()
            loadSensors()
        }
        return ok
    }

    fun loadConfig() = viewModelScope.launch { fetchConfig() }

    fun saveNight(on: Boolean, dayMin: Int, nightMin: Int, drop: Double, dayDrop: Double) =
        viewModelScope.launch { saveNightConfig(on, dayMin, nightMin, drop, dayDrop) }

    fun saveLegionella(on: Boolean, minute: Int, days: Int) = viewModelScope.launch {
        saveLegionellaConfig(on, minute, days)
    }

    fun stopLegionella() = viewModelScope.launch {
        val body = mapOf("legionella_stop" to true)
        if (deliver("/api/config", body) { it.config(body) }) {
            _message.tryEmit("Ošetrenie sa zastavuje")
        }
    }

    fun startLegionella() = viewModelScope.launch {
        val body = mapOf("legionella_now" to true)
        if (deliver("/api/config", body) { it.config(body) }) {
            _message.tryEmit("Ošetrenie sa spúšťa")
        }
    }

    fun saveHysteresis(value: Double) = viewModelScope.launch {
        saveHysteresisConfig(value)
    }

    fun saveCircuitCurve(
        index: Int, slope: Double, shift: Double, eqMin: Double, eqMax: Double
    ) = viewModelScope.launch {
        saveCircuitCurveConfig(index, slope, shift, eqMin, eqMax)
    }

    /** Dvojica hodnôt krivky; pri [linked] dostanú obe novú hodnotu, inak len tá na pozícii [index]. */
    internal fun curveSlot(old: List<Double>?, fallback: Double, index: Int, value: Double, linked: Boolean): List<Double> {
        // Example: old=[30.0], fallback 40.0, index 1, value 55.0 gives [30.0, 55.0]. With old
        // null and index 0, value 50.0 gives [50.0, 40.0].
        var def = fallback
        old?.getOrNull(0)?.let { def = it }
        val second = old?.getOrNull(1) ?: def
        return if (linked) listOf(value, value) else listOf(
            if (index == 0) value else def,
            if (index == 1) value else second)
    }
}
