/*
 * Stores the pairing token and id under the model's keys.
 */
package sk.privelix.reg

import androidx.datastore.preferences.core.MutablePreferences

suspend fun storePairing(edit: MutablePreferences, model: HeatModel, token: String, id: String) {
    edit.set(model.tokenKey, token)
    edit.set(model.idKey, id)
}
