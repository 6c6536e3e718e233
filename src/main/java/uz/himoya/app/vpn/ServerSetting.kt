package uz.himoya.app.vpn

import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * The servers a fixed list names, each on [port]. The JVM system property [setting], when set to
 * "host:port", takes the place of the whole list, so a test machine can point DnsForwarder's
 * upstreams and TrustedClock's servers at its own local stand-ins. Read on every use.
 */
internal fun serverAddresses(setting: String, defaults: List<InetAddress>, port: Int): List<InetSocketAddress> {
    val local = System.getProperty(setting)?.takeIf { it.isNotBlank() }
        ?: return defaults.map { InetSocketAddress(it, port) }
    return listOf(InetSocketAddress(local.substringBeforeLast(':'), local.substringAfterLast(':').toInt()))
}
