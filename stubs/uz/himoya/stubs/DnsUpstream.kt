/*
 * STAND-IN for the DNS upstreams that DnsForwarder names by fixed public addresses (no run may send
 * there; the setting himoya.dns.family / himoya.dns.unfiltered points the forwarder here). A UDP
 * resolver on 127.0.0.1 that answers A/AAAA questions from the names and addresses a run gives it,
 * answers 0.0.0.0 / :: for a name it blocks (as a family resolver does) and NXDOMAIN for the rest.
 */
package uz.himoya.stubs

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class DnsUpstream : AutoCloseable {
    private val socket = DatagramSocket(InetSocketAddress("127.0.0.1", 0))
    private val records = ConcurrentHashMap<String, List<InetAddress>>()
    private val blocked = ConcurrentHashMap.newKeySet<String>()

    /** Every question name asked, in order. */
    val asked: MutableList<String> = CopyOnWriteArrayList()

    /** "127.0.0.1:port", the form the forwarder's setting takes. */
    val address: String get() = "127.0.0.1:${socket.localPort}"

    fun answer(name: String, vararg addresses: String) { records[name] = addresses.map { InetAddress.getByName(it) } }

    fun block(name: String) { blocked += name }

    init {
        thread(isDaemon = true, name = "dns-upstream") {
            val buf = ByteArray(4096)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                try { socket.receive(packet) } catch (_: Exception) { break }
                val reply = reply(buf.copyOf(packet.length)) ?: continue
                runCatching { socket.send(DatagramPacket(reply, reply.size, packet.socketAddress)) }
            }
        }
    }

    private fun reply(query: ByteArray): ByteArray? {
        if (query.size < 12) return null
        var pos = 12
        val labels = ArrayList<String>()
        while (pos < query.size && query[pos].toInt() != 0) {
            val len = query[pos].toInt() and 0xFF
            labels += String(query, pos + 1, len, Charsets.US_ASCII)
            pos += 1 + len
        }
        if (pos + 5 > query.size) return null
        val name = labels.joinToString(".").lowercase()
        val qtype = ((query[pos + 1].toInt() and 0xFF) shl 8) or (query[pos + 2].toInt() and 0xFF)
        val end = pos + 5
        asked += name
        val size = if (qtype == 28) 16 else 4
        val addresses: List<ByteArray>? = when {
            name in blocked -> listOf(ByteArray(size))
            else -> records[name]?.map { it.address }?.filter { it.size == size }
        }
        val out = ByteArrayOutputStream()
        out.write(query, 0, end)
        for (a in addresses.orEmpty()) {
            out.write(byteArrayOf(0xC0.toByte(), 0x0C, 0, qtype.toByte(), 0, 1, 0, 0, 0, 30, 0, a.size.toByte()))
            out.write(a)
        }
        val reply = out.toByteArray()
        reply[2] = (reply[2].toInt() or 0x80).toByte()                     // QR
        reply[3] = (0x80 or if (addresses == null) 3 else 0).toByte()      // RA, NOERROR or NXDOMAIN
        reply[6] = 0; reply[7] = addresses.orEmpty().size.toByte()
        for (i in 8..11) reply[i] = 0
        return reply
    }

    override fun close() = socket.close()
}
