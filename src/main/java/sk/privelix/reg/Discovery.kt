/*
 * Finds the controller's IP address on the local network in two ways. The first browses mDNS for
 * the "_heat._tcp" service and resumes a coroutine with the first resolved host. The second
 * broadcasts a UDP probe and parses the first JSON reply into a DiscoverReply. find runs mDNS
 * first and falls back to UDP only when it yields null. lanIp goes straight to UDP.
 */
package sk.privelix.reg

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object Discovery {
    /** Najprv mDNS, potom UDP discover. */
    suspend fun find(context: Context): String? = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because udp blocks on send and receive. It takes at most about
        // 4.5 s for mDNS plus about 1.6 s for UDP.
        nsd(context) ?: udp(context)
    }

    /** IP zariadenia v LAN zistená cez UDP discover, alebo null. */
    fun lanIp(context: Context): String? = udp(context)

    /**
     * Returns null when discovery cannot start or nothing resolves within 4500 ms. Cancellation
     * from the timeout stops the NSD discovery.
     */
    internal suspend fun nsd(context: Context): String? =
        withTimeoutOrNull(4500) {
            suspendCancellableCoroutine { cont ->
                val nsd = context.getSystemService(NsdManager::class.java)
                // The variable is declared before it is assigned so that the resolve callback
                // inside the listener can refer back to the listener and stop discovery.
                lateinit var listener: NsdManager.DiscoveryListener
                listener = object : NsdManager.DiscoveryListener {
                    override fun onDiscoveryStarted(serviceType: String) {}
                    override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
                    override fun onDiscoveryStopped(serviceType: String) {}
                    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                        // The isActive check prevents a second resume after the timeout or an
                        // earlier result, because resuming twice throws.
                        if (cont.isActive) cont.resume(null)
                    }
                    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
                    override fun onServiceFound(info: NsdServiceInfo) {
                        val resolveCb = object : NsdManager.ResolveListener {
                            // A failed resolve is ignored, so discovery keeps waiting for another
                            // service or for the timeout.
                            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
                            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                                val host = serviceInfo.host?.hostAddress
                                // Several services may resolve. Only the first one with a host
                                // address wins, and later ones see an inactive continuation.
                                if (host != null && cont.isActive) {
                                    cont.resume(host)
                                    runCatching { nsd.stopServiceDiscovery(listener) }
                                }
                            }
                        }
                        // On API 33 and later, resolve callbacks run on the main executor. Older
                        // versions use the deprecated overload without an executor.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            nsd.resolveService(info, context.mainExecutor, resolveCb)
                        } else {
                            @Suppress("DEPRECATION")
                            nsd.resolveService(info, resolveCb)
                        }
                    }
                }
                nsd.discoverServices("_heat._tcp", NsdManager.PROTOCOL_DNS_SD, listener)
                cont.invokeOnCancellation { runCatching { nsd.stopServiceDiscovery(listener) } }
            }
        }

    internal fun udp(context: Context): String? {
        val sock = DatagramSocket()
        return try {
            sock.broadcast = true
            // receive throws SocketTimeoutException after 1600 ms with no reply, and the catch
            // turns that into null.
            sock.soTimeout = 1600
            val payload = "HEAT_DISCOVER".toByteArray()
            // targets: limited broadcast + directed broadcast of our subnet
            val targets = mutableListOf<InetAddress>(InetAddress.getByName(System.getProperty("heat.discover", "255.255.255.255")))
            // Adding the subnet broadcast is best effort. Any failure here leaves only the first
            // target.
            runCatching {
                val wm = context.applicationContext.getSystemService(WifiManager::class.java)
                val di = wm.dhcpInfo
                if (di != null && di.netmask != 0) {
                    val ip = di.ipAddress
                    val bcast = ip or di.netmask.inv()   // same ordering as ip/netmask
                    // Byte i is taken from bits i*8 upward, so the lowest int byte becomes the
                    // first octet.
                    val b = ByteArray(4) { i -> ((bcast shr (i * 8)) and 0xff).toByte() }
                    targets.add(InetAddress.getByAddress(b))
                }
            }
            targets.forEach { addr ->
                sock.send(DatagramPacket(payload, payload.size, addr, 4210))
            }
            val buf = ByteArray(512)
            val pkt = DatagramPacket(buf, buf.size)
            // Only the first datagram is read, so one device answers. A reply longer than 512
            // bytes is truncated and then fails to parse.
            sock.receive(pkt)
            val reply = ApiFactory.gson()
                .fromJson(String(pkt.data, 0, pkt.length), DiscoverReply::class.java)
            // A blank ip field falls back to the sender's address of the reply packet.
            reply.ip.ifBlank { pkt.address.hostAddress }
        } catch (e: Exception) {
            // Socket errors, timeouts and malformed JSON all give null.
            null
        } finally {
            sock.close()
        }
    }
}
