package uz.himoya.app.sync

import android.os.SystemClock
import uz.himoya.app.vpn.BlockReason
import uz.himoya.app.vpn.TrustedClock

/**
 * Bloklangan saytlar navbati.
 * Bir zumdagi takroriy urinishlar bitta yozuvga keltiriladi:
 * domen bo'yicha 30 soniya cheklov.
 */
object BlockLog {

    private const val COOLDOWN_MS = 30_000L
    private const val MAX_PENDING = 50

    private val lastSeen = HashMap<String, Long>() // domain → so'nggi qayd (elapsedRealtime)
    private val pending = ArrayList<BlockEvent>()

    @Synchronized
    fun add(rawDomain: String, reason: BlockReason) {
        val domain = rawDomain.removePrefix("www.")
        // A monotonic clock keeps the cooldown unaffected by wall-clock changes; the stored event
        // time comes from TrustedClock.
        val now = SystemClock.elapsedRealtime()
        val last = lastSeen[domain]
        // Seen at 10 000 ms, a repeat at 35 000 is dropped and one at 40 000 is kept.
        if (last != null && now - last < COOLDOWN_MS) return
        // Xotirani cheklash: juda katta bo'lsa barcha qaydlarni tozalaymiz.
        if (lastSeen.size > 200) lastSeen.clear()
        lastSeen[domain] = now

        // At 50 entries the oldest is discarded.
        if (pending.size >= MAX_PENDING) pending.removeAt(0)
        pending.add(BlockEvent(domain, reason.name, TrustedClock.nowUtcMs()))
    }

    /** Yuborishga tayyor nusxa. */
    @Synchronized
    fun snapshot(): List<BlockEvent> = ArrayList(pending)

    /** Muvaffaqiyatli yuborilgan yozuvlarni olib tashlash. */
    @Synchronized
    fun confirm(sent: List<BlockEvent>) {
        val sentSet = sent.toSet()
        // BlockEvent has identity equality, so only instances from an earlier snapshot are
        // removed; events added since stay.
        pending.removeAll(sentSet)
    }
}
