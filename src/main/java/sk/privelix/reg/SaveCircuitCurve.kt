package sk.privelix.reg

/** Apply one circuit's equitherm curve (slope / shift / eq_min / eq_max).
 *
 *  `/api/regulation` takes the whole block, so the full set (mode, eq_linked
 *  and all five vectors) is built from the current config, with only the
 *  edited circuit's values replaced. Then re-fetch the config so the edit
 *  fields reflect the stored values. */
internal suspend fun HeatModel.saveCircuitCurveConfig(
    index: Int, slope: Double, shift: Double, eqMin: Double, eqMax: Double,
) {
    // Only circuits 0 and 1 exist; any other index is ignored without a message.
    if (index !in 0..1) return
    // Without a loaded config, the fallback defaults below would replace stored curve values.
    if (!_configReady.value) { _message.tryEmit("Nastavenie ešte nie je načítané"); return }
    val cur = _config.value
    val linked = cur.eq_linked
    val isEquitherm = _status.value?.regulation == "equitherm"
    // A null status or any non-equitherm mode is sent as simple.
    val mode = if (isEquitherm) "equitherm" else "simple"
    // t_ref is not edited here: keep the stored value (slot 0 when linked)
    val tRef = (if (linked) cur.t_ref?.getOrNull(0) else cur.t_ref?.getOrNull(index)) ?: 20.0
    val body = mapOf(
        "mode" to mode,
        "eq_linked" to linked,
        "slope" to curveSlot(cur.slope, 0.8, index, slope, linked),
        "shift" to curveSlot(cur.shift, 0.0, index, shift, linked),
        "t_ref" to curveSlot(cur.t_ref, 20.0, index, tRef, linked),
        "eq_min" to curveSlot(cur.eq_min, 18.0, index, eqMin, linked),
        "eq_max" to curveSlot(cur.eq_max, 45.0, index, eqMax, linked),
    )
    deliver("/api/regulation", body) { it.regulation(body) }
    fetchConfig()
}
