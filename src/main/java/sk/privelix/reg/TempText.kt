package sk.privelix.reg

/** "21.5 °C", with a mark when the reading is not ok, or a dash when there is none. */
internal fun tempText(c: Double?, ok: Boolean): String =
    if (c == null) "—" else "%.1f °C".format(c) + if (ok) "" else " (!)"
