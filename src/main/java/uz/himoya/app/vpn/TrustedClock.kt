package uz.himoya.app.vpn

import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * A wall-clock reading that does not depend on the device clock.
 *
 * Each successful [sync] asks an NTP server for the current time and pins
 * the server time together with `SystemClock.elapsedRealtime()`. That counter
 * is not affected by manual clock changes, so the pinned instant keeps
 * advancing with real elapsed time whatever the wall clock is set to.
 * Until the first sync lands, the device clock is used.
 */
object TrustedClock {

    /** NTP's own port; SNTP speaks it over UDP. */
    private const val NTP_PORT = 123
    private const val TIMEOUT_MS = 3_000

    /** NTP servers, tried in order until one answers. An entry that is not a usable address is simply not a server. */
    private val SERVERS: List<InetAddress> = listOfNotNull(
        runCatching { InetAddress.getByAddress(byteArrayOf()) }.getOrNull(),
        runCatching { InetAddress.getByAddress(byteArrayOf()) }.getOrNull(),
        runCatching { InetAddress.getByAddress(byteArrayOf()) }.getOrNull(),
        runCatching { InetAddress.getByAddress(byteArrayOf()) }.getOrNull(),
    )

    private class Base(val utcMs: Long, val elapsedMs: Long)

    // Volatile because it is read and written from different threads.
    @Volatile
    private var base: Base? = null

    /** True once a server has answered. */
    val isSynced: Boolean get() = base != null

    /**
     * Best-known UTC "now" in epoch milliseconds: the network time once at
     * least one [sync] has landed, the raw device clock until then.
     */
    fun nowUtcMs(): Long {
        val b = base ?: return System.currentTimeMillis()
        return b.utcMs + (SystemClock.elapsedRealtime() - b.elapsedMs)
    }

    /** Minutes since local midnight `Asia/Tashkent`, in `0..1439`, at [nowUtcMs]. */
    fun minuteOfDay(): Int = TimeMath.minuteOfDay(nowUtcMs())

    private const val RESYNC_AFTER_MS = 6L * 60 * 60 * 1000
    private const val RETRY_AFTER_MS = 30_000L

    // elapsedRealtime of the last attempt, so a failure is not retried on
    // every call.
    @Volatile
    private var lastAttemptElapsed: Long = 0L

    /**
     * True when it is worth attempting a [sync]: the first one has not landed
     * yet, or the pinned time is older than [RESYNC_AFTER_MS], with a back-off
     * of [RETRY_AFTER_MS] after the last attempt.
     */
    fun needsSync(): Boolean {
        val now = SystemClock.elapsedRealtime()
        val b = base
        val stale = b == null || now - b.elapsedMs > RESYNC_AFTER_MS
        return stale && now - lastAttemptElapsed > RETRY_AFTER_MS
    }

    /**
     * Tries each server once; pins the first good answer and returns true.
     * I/O and runtime failures are swallowed and the next server is tried.
     * [protect] is applied to every socket before it is used, so the query
     * does not go through the tunnel itself.
     */
    @Synchronized
    fun sync(protect: (DatagramSocket) -> Boolean): Boolean {
        lastAttemptElapsed = SystemClock.elapsedRealtime()
        val request = SntpMessage.buildRequest()
        val reply = ByteArray(SntpMessage.SIZE)
        for (server in serverAddresses("himoya.ntp.server", SERVERS, NTP_PORT)) {
            try {
                DatagramSocket().use { socket ->
                    protect(socket)
                    socket.soTimeout = TIMEOUT_MS
                    socket.connect(server)
                    val sentAt = SystemClock.elapsedRealtime()
                    socket.send(DatagramPacket(request, request.size))
                    val packet = DatagramPacket(reply, reply.size)
                    socket.receive(packet)
                    val gotAt = SystemClock.elapsedRealtime()
                    val serverUtc = SntpMessage.parseTransmitTimeMs(reply, packet.length)
                    if (serverUtc != null) {
                        // The server stamped its transmit time roughly half a
                        // round trip ago; pin to the midpoint of our window.
                        base = Base(serverUtc + (gotAt - sentAt) / 2, gotAt)
                        return true
                    }
                }
            } catch (_: IOException) {
                // Unreachable server; try the next one.
            } catch (e: RuntimeException) {
                // Unexpected failure; log it and try the next server.
                Log.w(TAG, "Vaqt serveriga ulanib bo'lmadi", e)
            }
        }
        return false
    }

    private const val TAG = "TrustedClock"
}
