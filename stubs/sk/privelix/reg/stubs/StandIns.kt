/*
 * Starts the stand-ins once per run (the unit, the relay, the update server) and points the app's
 * settings heat.ap, heat.discover, heat.link and heat.apk at them, so that nothing leaves 127.0.0.1.
 */
package sk.privelix.reg.stubs

object StandIns {
    val unit: UnitStub by lazy { UnitStub().start() }
    val relay: RelayStub by lazy { RelayStub(unit).start() }
    /** The app under Robolectric has versionCode 1; the server offers 2. */
    val updates: UpdateServer by lazy { UpdateServer(2, "1.1").start() }

    fun start() {
        System.setProperty("heat.ap", unit.address)
        System.setProperty("heat.discover", "127.0.0.1")
        System.setProperty("heat.link", relay.url)
        System.setProperty("heat.apk", updates.manifestUrl)
    }

    /** A fresh unit and relay for the next run of the app. */
    fun reset() { start(); unit.reset(); relay.reset() }
}

/** Runs the stand-ins on their own until the process is stopped, printing the settings that point at them. */
fun main() {
    StandIns.start()
    listOf("heat.ap", "heat.discover", "heat.link", "heat.apk").forEach { println("-D$it=${System.getProperty(it)}") }
    println("The unit is at ${StandIns.unit.url}; stop with Ctrl-C.")
    Thread.sleep(Long.MAX_VALUE)
}
