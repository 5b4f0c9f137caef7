/*
 * Robolectric tests of the system screen: Wi-Fi scan and join, the unit's log, reboot and factory
 * reset, firmware from a file or a cloud offer, remote access and pairing, and the app update.
 * open() connects and waits for the firmware line before each test goes on. Robolectric shadows
 * supply activity results, permissions and notifications.
 */
package sk.privelix.reg

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SystemScreenTest : AppTest() {
    private fun open() { connect(); click("Systém"); shows("Firmvér 1.4.0 · ID heat-7f3a") }
    private fun cloud() = unit.status.getAsJsonObject("cloud")

    @Test fun wifiScanListsNetworksAndATapFillsTheSsid() {
        open()
        // The unit reports the scan as running and fills in three networks 600 ms later.
        click("Hľadať siete")
        shows("Kaviareň · -83 dBm · otvorená")
        click("Domov · -52 dBm")
        shows("Domov")
        // Tapping a network is expected to close the list, so the other networks' rows go away.
        waitFor("ssid filled") { !has("Susedia") }
        assertTrue(unit.seen.contains("POST /api/wifi/scan"))
    }

    @Test fun wifiConnectAndForgetReachTheUnit() {
        open()
        type("Sieť (SSID)", "Chata")
        type("Heslo siete", "heslo123")
        click("Pripojiť jednotku k sieti")
        said("Sieť uložená, jednotka sa pripája")
        waitFor("wifi Chata") { unit.status.getAsJsonObject("wifi")["detail"].asString == "Chata" }
        click("Zabudnúť sieť")
        waitFor("wifi forgotten") { unit.status.getAsJsonObject("wifi")["phase"].asString == "ap" }
    }

    @Test fun systemInfoShowsTheUnitsLog() {
        // The unit logs this connect as Wi-Fi Chata, which the system screen then shows.
        unit.handle("POST", "/api/wifi/connect", """{"ssid":"Chata"}""")
        open()
        shows("Posledný reštart: power on · čas je platný")
        shows("Wi-Fi Chata")
    }

    @Test fun rebootAndFactoryResetReachTheUnit() {
        open()
        click("Reštartovať jednotku")
        waitFor("reboot") { unit.status["reset"].asString == "software" }
        click("Výrobné nastavenia")
        // Factory reset keeps the unit's password but restores all other state before marking the
        // reset as factory.
        click("Obnoviť")
        waitFor("factory reset") { unit.status["reset"].asString == "factory" }
    }

    @Test fun firmwareFileIsUploaded() {
        // 50,000 bytes of a repeating byte pattern; the unit logs the size and names the firmware
        // ota- plus the start of its SHA-256.
        val file = File(app.cacheDir, "fw.bin").apply { writeBytes(ByteArray(50_000) { it.toByte() }) }
        open()
        click("Nahrať firmvér zo súboru")
        scenario.onActivity {
            val sent = shadowOf(it).peekNextStartedActivityForResult()
            assertEquals(Intent.ACTION_GET_CONTENT, sent.intent.action)
            // The file picker is answered directly with the file's URI, as if the user had chosen
            // it.
            shadowOf(it).receiveResult(sent.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        shows("Firmvér nahratý, jednotka sa reštartuje")
        waitFor("new firmware") { unit.status["fw"].asString.startsWith("ota-") }
        assertTrue(unit.handle("GET", "/api/system", null).second.toString().contains("OTA 50000 B"))
    }

    @Test fun remoteAccessIsSwitchedOnAndOff() {
        open()
        click("Vzdialený prístup")
        // Switching on is checked in the app's model, switching off in the unit's own state.
        waitFor("remote on") { model.status.value?.cloud?.remote == true }
        click("Vzdialený prístup")
        waitFor("remote off") { !cloud()["remote"].asBoolean }
    }

    @Test fun sharedCodeIsShown() {
        open()
        click("Zdieľať kód")
        // The ten minutes match the window the unit gives a pair code.
        said("Kód platí 10 minút")
        shows("Kód na spárovanie: ${unit.pairCode}")
    }

    @Test fun phoneIsPairedWithTheRelay() {
        open()
        click("Spárovať tento telefón")
        said("Telefón je spárovaný")
        assertEquals(1, unit.phones.size)
        assertEquals(unit.phones.values.single(), model.remoteToken)
    }

    @Test fun offeredFirmwareIsInstalledAndWatched() {
        open()
        unit.offerFirmware("1.5.0")
        // The unit downloads in five timed steps 400 ms apart and sets fw to 1.5.0 only at the
        // last.
        click("Nainštalovať firmvér 1.5.0")
        shows("Firmvér 1.5.0 je nahratý")
        assertEquals("1.5.0", unit.status["fw"].asString)
    }

    @Test fun appCheckOffersTheNewVersionWithANotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        open()
        click("Skontrolovať aplikáciu")
        // The update server offers versionCode 2 as 1.1, against the app's 1 here.
        shows("Nainštalovať aplikáciu 1.1")
        val nm = app.getSystemService(NotificationManager::class.java)
        waitFor("notification") { shadowOf(nm).allNotifications.isNotEmpty() }
        assertEquals("Aplikácia 1.1 je pripravená", shadowOf(shadowOf(nm).allNotifications[0]).contentText)
    }

    @Test fun appIsDownloadedCheckedAndHandedToTheInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        open()
        click("Nainštalovať aplikáciu 1.1")
        said("Inštalácia čaká na potvrdenie")
        val started = mutableListOf<Intent>()
        // Each poll drains every started intent into started, so intents polled before the
        // installer's are kept for the search below.
        waitFor("installer intent") { generateSequence { shadowOf(app).nextStartedActivity }.toCollection(started).any { it.action == Intent.ACTION_VIEW } }
        val intent = started.first { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://eu.ihsv.heat.files/cache/heat-1.1.apk", intent.data.toString())
        assertEquals(160_000L, File(app.cacheDir, "heat-1.1.apk").length())
    }
}
