package uz.himoya.app.vpn

/**
 * SNTP wire format — pure codec, no I/O. Only the transmit timestamp
 * (bytes 40..47) matters; everything else in the 48-byte packet is ignored.
 */
object SntpMessage {

    const val SIZE = 48

    /** Seconds between the NTP epoch (1900) and the Unix epoch (1970). */
    private const val NTP_TO_UNIX_SECONDS = 2_208_988_800L

    private const val TRANSMIT_OFFSET = 40

    /** LI=0, VN=4, Mode=3 (client); stratum and all timestamps zero. */
    fun buildRequest(): ByteArray = ByteArray(SIZE) { 0 }.also { it[0] = 0x23 }

    /**
     * Server transmit timestamp in Unix-epoch milliseconds, or null when
     * the reply is too short, not a server reply (mode 4) or carries a
     * bogus stratum (0 = kiss-o'-death, >= 16 = invalid).
     */
    fun parseTransmitTimeMs(msg: ByteArray, length: Int): Long? {
        if (length < SIZE || msg.size < SIZE) return null
        val mode = msg[0].toInt() and 0x07
        val stratum = msg[1].toInt() and 0xFF
        if (mode != 4 || stratum !in 1..15) return null

        val seconds = u32(msg, TRANSMIT_OFFSET)
        val fraction = u32(msg, TRANSMIT_OFFSET + 4)
        if (seconds == 0L) return null

        val unixSeconds = (if (seconds < 0x8000_0000L) seconds + 0x1_0000_0000L else seconds) -
            NTP_TO_UNIX_SECONDS
        return unixSeconds * 1000L + (fraction * 1000L ushr 32)
    }

    // Unsigned 32-bit big-endian read — Int can't hold the MSB-set seconds
    // value that is common in SNTP replies.
    private fun u32(buf: ByteArray, off: Int): Long =
        ((buf[off].toLong() and 0xFF) shl 24) or
            ((buf[off + 1].toLong() and 0xFF) shl 16) or
            ((buf[off + 2].toLong() and 0xFF) shl 8) or
            (buf[off + 3].toLong() and 0xFF)
}
