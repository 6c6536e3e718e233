package uz.himoya.app.sync

/**
 * In-memory "temporary allow" grants: domain -> epoch millis until it
 * lapses. Expiry is checked lazily at lookup, so no timers are needed.
 */
object TempAllow {
    @Volatile
    private var entries: Map<String, Long> = emptyMap()

    @Synchronized
    fun replace(next: Map<String, Long>) {
        entries = next
    }

    @Synchronized
    fun put(domain: String, untilUtcMs: Long) {
        // Each put builds a new map, so readers of the volatile field always see a complete map.
        // The lock keeps a put and another put or a replace from dropping one another.
        entries = entries + (domain to untilUtcMs)
    }

    fun active(nowUtcMs: Long): Set<String> {
        val current = entries
        if (current.isEmpty()) return emptySet()
        // The check is strict, so a grant until 1000 is no longer active at 1000.
        return current.filterValues { it > nowUtcMs }.keys
    }
}
