/*
 * Builds the app's root: it takes the shared HeatModel from the view model store, creates the
 * navigation controller and one snackbar host, asks for notification permission once on Android 13
 * and later, and turns every string the model emits into a snackbar. HeatAppContent receives the
 * scaffold padding, the controller and the model.
 */
package sk.privelix.reg

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.launch

// Koreň aplikácie: model, navigácia a hlášky z modelu v snackbare.
@Composable
fun App() {
    // viewModel() returns the instance kept by the nearest ViewModelStoreOwner, so the same model
    // survives recomposition and configuration changes.
    val model: HeatModel = viewModel()
    val nav = rememberNavController()
    // Remembered so one host keeps its queue across recompositions.
    val snack = remember { SnackbarHostState() }
    val context = LocalContext.current
    // The result callback is empty because the answer is never read here; it only changes the
    // system's permission state.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Keyed on Unit, so this runs once when App enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        // Without POST_NOTIFICATIONS, notifyUpdate posts nothing on Android 13 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) ask.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // Each message gets its own snackbar; the host shows them one after another.
    LaunchedEffect(model) { model.message.collect { launch { snack.showSnackbar(it) } } }
    // Only the primary colour is replaced; the rest of the light scheme keeps its defaults.
    MaterialTheme(lightColorScheme(primary = colorResource(R.color.ember))) {
        Scaffold(snackbarHost = { SnackbarHost(snack) }) { pad -> HeatAppContent(pad, nav, model) }
    }
}
