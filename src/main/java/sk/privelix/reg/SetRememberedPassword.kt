package sk.privelix.reg

import androidx.datastore.preferences.core.MutablePreferences

/** Store the password in the preferences. */
internal fun HeatModel.setRememberedPassword(prefs: MutablePreferences, pass: String) { prefs[passKey] = pass }
