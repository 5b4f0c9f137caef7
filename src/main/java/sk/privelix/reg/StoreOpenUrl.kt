/*
 * Writes the URL under the model's base key in the given edit.
 */
package sk.privelix.reg

import androidx.datastore.preferences.core.MutablePreferences

suspend fun storeOpenUrl(edit: MutablePreferences, model: HeatModel, url: String) {
    edit.set(model.baseKey, url)
}
