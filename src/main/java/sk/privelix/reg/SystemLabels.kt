/*
 * Holds the fixed Slovak texts for the system screen's Wi-Fi and maintenance controls. Each is a
 * tiny composable that emits one Text, so callers can pass it as a button or label slot.
 */
package sk.privelix.reg

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Texty polí a tlačidiel na obrazovke Systém.
@Composable internal fun ssidFieldLabel() = Text("Sieť (SSID)")
@Composable internal fun passwordFieldLabel() = Text("Heslo siete")
@Composable internal fun connectButtonText() = Text("Pripojiť jednotku k sieti")
@Composable internal fun scanButtonText() = Text("Hľadať siete")
@Composable internal fun forgetButtonText() = Text("Zabudnúť sieť")
@Composable internal fun rebootButtonText() = Text("Reštartovať jednotku")
@Composable internal fun firmwareButtonText() = Text("Nahrať firmvér zo súboru")
@Composable internal fun factoryButtonText() = Text("Výrobné nastavenia")
