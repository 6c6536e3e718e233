/*
 * STAND-IN for the NTP servers TrustedClock names (the setting himoya.ntp.server points it here).
 * An SNTP server on 127.0.0.1 that answers a client request with its own clock plus an offset the
 * run sets, as a mode-4, stratum-2 reply.
 */
package uz.himoya.stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread

class SntpServer : AutoCloseable {
    private val socket = DatagramSocket(InetSocketAddress("127.0.0.1", 0))

    /** Added to this machine's clock in every answer. */
    @Volatile var offsetMs = 0L

    val address: String get() = "127.0.0.1:${socket.localPort}"

    init {
        thread(isDaemon = true, name = "sntp") {
            val buf = ByteArray(48)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                try { socket.receive(packet) } catch (_: Exception) { break }
                if (packet.length < 48 || buf[0].toInt() and 0x07 != 3) continue
                val reply = ByteArray(48)
                reply[0] = 0x24                  // LI 0, version 4, mode 4 (server)
                reply[1] = 2                     // stratum
                val ms = System.currentTimeMillis() + offsetMs
                val seconds = ms / 1000 + 2_208_988_800L
                val fraction = (ms % 1000 shl 32) / 1000
                for (i in 0..3) {
                    reply[40 + i] = (seconds ushr (24 - 8 * i)).toByte()
                    reply[44 + i] = (fraction ushr (24 - 8 * i)).toByte()
                }
                runCatching { socket.send(DatagramPacket(reply, 48, packet.socketAddress)) }
            }
        }
    }

    override fun close() = socket.close()
}
