/*
 * Builds the navigation graph, starting on "connect", that maps six routes to screens sharing one
 * HeatModel; only connect and dash also receive the controller to move on, and circuit routes
 * carry an integer channel.
 */
package sk.privelix.reg

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

// Obsah aplikácie: navigačný graf s cieľovými obrazovkami.
@Composable
internal fun HeatAppContent(pad: PaddingValues, nav: NavHostController, model: HeatModel) {
    NavHost(nav, startDestination = "connect", Modifier.padding(pad).fillMaxSize()) {
        composable("connect") { ConnectScreen(model, nav) }
        composable("dash")    { DashScreen(model, nav) }
        composable("circuit/{n}", listOf(navArgument("n") { type = NavType.IntType })) { e ->
            val ch = e.arguments?.getInt("n") ?: 1
            // Until model.snapshot is set, the lambda returns early and this destination draws
            // nothing.
            CircuitScreen(model.snapshot ?: return@composable, ch)
        }
        composable("source")  { SourceScreen(model) }
        composable("settings"){ SettingsScreen(model) }
        composable("system")  { SystemScreen(model) }
    }
}
