package sk.privelix.reg

import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import sk.privelix.reg.stubs.StandIns

/** Runs the app as it joins itself, against the stand-ins, with a clean store for each test. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var model: HeatModel
    val unit get() = StandIns.unit
    val relay get() = StandIns.relay
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val msgs = CopyOnWriteArrayList<String>()
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    @Before fun launch() {
        StandIns.reset()
        runBlocking { app.heatStore.edit { it.clear() } }
        ApiFactory.password.set("")
        // lifecycle keeps the first Application in a static factory; each test here has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { model = ViewModelProvider(it)[HeatModel::class.java] }
        scope.launch { model.message.collect { msgs += it } }
    }

    @After fun close() { scope.cancel(); scenario.close() }

    /** Lets the app's clock and the real servers run until [cond] holds. */
    fun waitFor(what: String, secs: Int = 30, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + secs * 1000L
        while (true) {
            rule.waitForIdle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("no $what; messages: $msgs")
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            rule.mainClock.advanceTimeBy(50)
            Thread.sleep(20)
        }
    }

    /** Lets [ms] of the app's time pass. */
    fun idle(ms: Long) { val end = System.currentTimeMillis() + ms * 2 / 5; waitFor("time") { System.currentTimeMillis() > end } }

    fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun shows(text: String) = waitFor("'$text' on screen") { has(text) }
    fun said(text: String) = waitFor("message '$text'") { msgs.any { it.startsWith(text) } }
    /** Taps a control by its text (the [index]-th of several, counted from the end when negative). */
    fun click(text: String, index: Int = 0) {
        shows(text)
        val all = rule.onAllNodes(hasText(text) and hasClickAction())
        val node = all[if (index < 0) all.fetchSemanticsNodes().size + index else index]
        runCatching { node.performScrollTo() }   // a dialog's buttons have nothing to scroll
        node.performSemanticsAction(SemanticsActions.OnClick)
    }
    fun type(label: String, value: String) { shows(label); rule.onAllNodes(hasText(label))[0].performScrollTo().performTextReplacement(value) }

    /** Opens the unit by its address and waits for the dash. */
    fun connect() { type("Adresa jednotky", unit.address); click("Otvoriť"); shows("Zdroj tepla"); shows("Vonku") }

    fun circuit(n: Int) = unit.status.getAsJsonArray("circuits")[n - 1].asJsonObject
}
