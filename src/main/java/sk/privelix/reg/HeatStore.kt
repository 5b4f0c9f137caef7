/*
 * Declares a Preferences DataStore named "heat" as a Context extension, shared through the
 * delegate's single instance.
 */
package sk.privelix.reg

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.heatStore: DataStore<Preferences> by preferencesDataStore("heat")
