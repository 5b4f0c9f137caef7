/*
 * Stand-in for the HEAT app update server: over HTTPS on 127.0.0.1 it serves the version manifest
 * (a versionCode above the installed one, the APK's url and the sha256 of its bytes) and that APK.
 * Its certificate is made here and put in a trust store that the JVM of the run trusts.
 */
package sk.privelix.reg.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import kotlin.random.Random
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

class UpdateServer(private val versionCode: Int, private val versionName: String) {
    private val server = MockWebServer()
    /** The package's bytes: an archive-sized body whose digest the manifest carries. */
    val apk: ByteArray = Random(versionCode).nextBytes(160_000)

    val manifestUrl: String get() = "https://127.0.0.1:${server.port}/apk/heat-version.json"

    fun start(): UpdateServer {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        trust(cert)
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl?.encodedPath) {
                "/apk/heat-version.json" -> MockResponse().setHeader("Content-Type", "application/json").setBody(
                    """{"versionName":"$versionName","versionCode":$versionCode,"url":"https://127.0.0.1:${server.port}/apk/heat-$versionName.apk","sha256":"$sha"}""")
                "/apk/heat-$versionName.apk" -> MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(Buffer().write(apk))
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /** A trust store with the JDK's roots and this certificate becomes the run's default. */
    private fun trust(cert: HeldCertificate) {
        val ks = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        val jdk = KeyStore.getInstance(KeyStore.getDefaultType())
        File(System.getProperty("java.home"), "lib/security/cacerts").inputStream().use { jdk.load(it, "changeit".toCharArray()) }
        jdk.aliases().toList().forEach { ks.setCertificateEntry(it, jdk.getCertificate(it)) }
        ks.setCertificateEntry("heat-update-stub", cert.certificate)
        val file = File.createTempFile("heat-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { ks.store(it, "heat".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "heat")
    }
}
