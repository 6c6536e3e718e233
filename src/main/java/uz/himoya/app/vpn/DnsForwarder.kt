package uz.himoya.app.vpn

import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import android.util.Log
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import uz.himoya.app.policy.PolicyRepo
import uz.himoya.app.sync.TempAllow

/**
 * VPN tunneli ichidagi DNS filtri.
 *
 * Tunneldan DNS so'rovlarini o'qiydi, qoidalar mexanizmi
 * ([LocalRules.decide]) qaroriga ko'ra javobni o'zi yasaydi yoki
 * upstreamga uzatadi va javobni tunnelga qaytarib yozadi.
 */
class DnsForwarder(
    private val tun: ParcelFileDescriptor,
    private val bedtimeMode: Boolean,
    private val protect: (DatagramSocket) -> Boolean,
    private val onSiteBlocked: (domain: String, reason: BlockReason) -> Unit,
    /**
     * Ishlayotgan tunnel rejimi (bedtime) joriy siyosatga mos kelmay qoldi.
     * Bir marta chaqiriladi.
     */
    private val onModeMismatch: () -> Unit,
) {
    companion object {
        private const val DNS_PORT = 53
        const val MAX_DNS = 4096
        const val MAX_PACKET = 4124
        private const val MAX_PARALLEL = 32
        private const val MODE_CHECK_MS = 1_000L
        private const val TAG = "DnsForwarder"
        private const val TIMEOUT_MS = 3_000
        private val FAMILY_UPSTREAMS get() = serverAddresses("himoya.dns.family", listOf(
            InetAddress.getByAddress(byteArrayOf(185.toByte(), 228.toByte(), 168.toByte(), 168.toByte())),
            InetAddress.getByAddress(byteArrayOf(185.toByte(), 228.toByte(), 169.toByte(), 168.toByte())),
        ), DNS_PORT)

        /** [DnsDecision.ForwardUnfiltered] uchun filtrsiz upstreamlar. */
        private val UNFILTERED_UPSTREAMS get() = serverAddresses("himoya.dns.unfiltered", listOf(
            InetAddress.getByAddress(byteArrayOf(185.toByte(), 228.toByte(), 168.toByte(), 10.toByte())),
            InetAddress.getByAddress(byteArrayOf(185.toByte(), 228.toByte(), 169.toByte(), 11.toByte())),
        ), DNS_PORT)
    }

    private val running = AtomicBoolean(false)
    private var reader: Thread? = null
    // poll() tunnel bilan birga kutadigan pipe: stop() yozish uchini yopadi,
    // reader uyg'onadi va o'qish uchini o'zi yopadi.
    private var stopPipe: Array<FileDescriptor>? = null
    private val modeChecks = AtomicBoolean(false)

    // So'rovlar parallel hal qilinadi; bo'sh thread bo'lmasa so'rov tashlab yuboriladi.
    private val workers = ThreadPoolExecutor(
        0, MAX_PARALLEL, 30L, TimeUnit.SECONDS,
        SynchronousQueue(),
        ThreadPoolExecutor.DiscardPolicy(),
    )

    private val output = FileOutputStream(tun.fileDescriptor)

    fun start() {
        if (!running.compareAndSet(false, true)) return
        stopPipe = Os.pipe()
        reader = Thread({ readLoop() }, "dns-tun-reader").apply { start() }
    }

    fun stop() {
        if (!running.compareAndSet(true, false)) return
        stopPipe?.let { runCatching { Os.close(it[1]) } } // yozish uchi; o'qish uchini reader yopadi
        workers.shutdownNow()
        runCatching { reader?.join(500) }
        reader = null
    }

    private fun readLoop() {
        val stopRead = stopPipe ?: return
        val input = FileInputStream(tun.fileDescriptor)
        val buffer = ByteArray(MAX_PACKET)
        val fds = arrayOf(
            StructPollfd().apply { fd = tun.fileDescriptor; events = OsConstants.POLLIN.toShort() },
            StructPollfd().apply { fd = stopRead[0]; events = OsConstants.POLLIN.toShort() },
        )
        var consecutiveErrors = 0
        var lastModeCheckMs = 0L
        try {
            while (running.get()) {
                try {
                    Os.poll(fds, -1)
                } catch (e: ErrnoException) {
                    if (e.errno == OsConstants.EINTR) continue
                    Log.w(TAG, "poll xatosi", e); return
                }
                if (fds[1].revents.toInt() != 0) break // stopPipe yopildi → chiqib ketamiz
                if (fds[0].revents.toInt() and (OsConstants.POLLERR or OsConstants.POLLHUP or OsConstants.POLLNVAL) != 0) {
                    return
                }
                if (fds[0].revents.toInt() and OsConstants.POLLIN == 0) continue
                val length = try {
                    input.read(buffer)
                } catch (e: IOException) {
                    // ketma-ket 20 tagacha o'qish xatosiga chidaymiz, keyin chiqamiz
                    if (++consecutiveErrors <= 20) continue else return
                }
                if (length <= 0) continue
                consecutiveErrors = 0
                val now = SystemClock.elapsedRealtime()
                if (now - lastModeCheckMs > MODE_CHECK_MS) {
                    lastModeCheckMs = now
                    checkMode()
                }
                val query = DnsPacket.parseQuery(buffer, length) ?: continue // DNS so'rovi emas
                workers.execute { resolve(query) }
            }
        } finally {
            runCatching { Os.close(stopRead[0]) }
        }
    }

    private fun checkMode() {
        val currentlyBedtime = PolicyRepo.current.isBedtime(currentMinuteOfDay())
        if (currentlyBedtime != bedtimeMode && modeChecks.compareAndSet(false, true)) {
            onModeMismatch()
        }
    }

    private fun resolve(query: DnsQuery) {
        try {
            val answer = answer(query.payload) ?: return // javob yo'q → hech narsa yozilmaydi
            write(DnsPacket.buildResponse(query, answer, answer.size))
            VpnState.countRequest()
        } catch (_: IOException) {
            // tunnelga yozib bo'lmadi — jim yutamiz.
        } catch (e: RuntimeException) {
            Log.w(TAG, "DNS so'rovini qayta ishlab bo'lmadi", e) // bitta hol xizmatni butunicha o'ldirmasin
        }
    }

    /** Tayyor DNS javobi; manbasiz bo'lsa null. */
    private fun answer(payload: ByteArray): ByteArray? {
        if (bedtimeMode) {
            // Bedtime rejimida barcha so'rovlar rad etiladi
            return DnsMessage.response(payload, DnsMessage.RCODE_NXDOMAIN)
        }
        val domain = DnsPacket.questionName(payload)
        val current = PolicyRepo.current
        // Faol vaqtinchalik ruxsatlar whitelist'ga qo'shiladi
        val active = TempAllow.active(TrustedClock.nowUtcMs())
        val policy = if (active.isEmpty()) current
            else current.copy(whitelist = current.whitelist + active)
        return when (val decision = LocalRules.decide(domain, policy)) {
            is DnsDecision.Block -> {
                VpnState.countBlocked()
                // ENCRYPTED_DNS bloklari haqida xabar berilmaydi
                if (decision.reason != BlockReason.ENCRYPTED_DNS && domain != null) {
                    onSiteBlocked(domain, decision.reason)
                }
                DnsMessage.response(payload, DnsMessage.RCODE_NXDOMAIN)
            }
            DnsDecision.Forward -> {
                val reply = exchange(payload, FAMILY_UPSTREAMS)
                if (reply != null && DnsMessage.isBlockedAnswer(reply)) {
                    // upstream o'zi bloklagan (nol manzilli javob)
                    VpnState.countBlocked()
                    if (domain != null) onSiteBlocked(domain, BlockReason.ADULT_OR_HARMFUL)
                }
                reply
            }
            is DnsDecision.Remap ->
                remap(payload, decision.target)
            DnsDecision.ForwardUnfiltered -> exchange(payload, UNFILTERED_UPSTREAMS)
        }
    }

    /**
     * So'rovning domenini [target]ga almashtirib A/AAAA manzillarini olamiz
     * va ularni asl savol bilan javobga yig'amiz.
     */
    private fun remap(payload: ByteArray, target: String): ByteArray? {
        val qtype = DnsMessage.questionType(payload)
        if (qtype != DnsMessage.TYPE_A && qtype != DnsMessage.TYPE_AAAA) {
            // A/AAAA bo'lmagan turlarga bo'sh NOERROR javobi
            return DnsMessage.response(payload, DnsMessage.RCODE_NOERROR)
        }
        val forged = DnsMessage.buildQuery(DnsMessage.id(payload), target, qtype)
        val upstreamReply = exchange(forged, FAMILY_UPSTREAMS)
        if (upstreamReply == null) {
            // upstream javob bermadi → SERVFAIL
            return DnsMessage.response(payload, DnsMessage.RCODE_SERVFAIL)
        }
        val addresses = DnsMessage.addresses(upstreamReply, qtype)
        return DnsMessage.response(payload, DnsMessage.RCODE_NOERROR, addresses)
    }

    /** Bir nechta upstream bo'ylab birinchi javob; hammasi o'lsa null. */
    private fun exchange(payload: ByteArray, servers: List<InetSocketAddress>): ByteArray? {
        val buffer = ByteArray(MAX_DNS)
        for (server in servers) {
            try {
                DatagramSocket().use { socket ->
                    // soket VPN tunnelini chetlab o'tadi
                    protect(socket)
                    socket.soTimeout = TIMEOUT_MS
                    socket.connect(server)
                    socket.send(DatagramPacket(payload, payload.size))
                    val reply = DatagramPacket(buffer, buffer.size)
                    socket.receive(reply)
                    return buffer.copyOf(reply.length)
                }
            } catch (_: IOException) {
                continue
            }
        }
        return null
    }

    /**
     * Tunnelga bir nechta worker bir vaqtda yozishi mumkin, shuning uchun
     * yozuvlar [synchronized] bilan ketma-ket bajariladi.
     */
    private fun write(packet: ByteArray) {
        synchronized(output) { output.write(packet) }
    }
}

/** Kunning joriy daqiqasi, [TrustedClock] bo'yicha. */
fun currentMinuteOfDay(): Int = TrustedClock.minuteOfDay()
