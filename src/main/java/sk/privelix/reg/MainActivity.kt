/*
 * Entry activity that shows the splash screen, calls WifiBinder.bindHome, then sets App as the
 * Compose content.
 */
package sk.privelix.reg

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, as the splash screen library requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        WifiBinder.bindHome(this)
        setContent { App() }
    }
}
