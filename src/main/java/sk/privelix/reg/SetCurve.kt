package sk.privelix.reg

/** Odošle nastavenia regulácie: režim, krivku (sklon, posun, referenčná teplota) a hranice. */
suspend fun HeatModel.curve(
    mode: String, slope: Double, shift: Double, tRef: Double,
    min: Double, max: Double, linked: Boolean,
) {
    // Values are sent with no range checks. Key names are snake_case, so tRef goes out as t_ref.
    val body = mapOf(
        "mode" to mode, "slope" to slope, "shift" to shift, "t_ref" to tRef,
        "eq_min" to min, "eq_max" to max, "eq_linked" to linked,
    )
    deliver("/api/regulation", body) { it.regulation(body) }
}
