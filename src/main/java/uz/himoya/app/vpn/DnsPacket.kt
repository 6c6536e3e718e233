/*
 * Turns raw IPv4 packets read from the tunnel into DnsQuery values, but only for unfragmented UDP
 * datagrams sent to port 53, and builds the reply packet that sends a DNS answer back with
 * addresses and ports swapped. questionName reads the first question's name from a query payload
 * so it can be checked. All multi-byte fields are big-endian and go through u16 and putU16.
 * buildResponse fills the whole IPv4 header before ipChecksum runs, while the checksum bytes are
 * still zero.
 */
package uz.himoya.app.vpn

/**
 * Tunnel uchun kerakli minimal IPv4/UDP/DNS qatlami.
 * Tashqi paket kutubxonasi yo'q.
 */
object DnsPacket {
    private const val IPV4_HEADER = 20
    private const val UDP_HEADER = 8
    private const val DNS_HEADER = 12
    private const val PROTOCOL_UDP = 17
    private const val DNS_PORT = 53

    /**
     * Returns null for anything that is not a complete IPv4 UDP datagram to port 53; the payload
     * is copied out, so the caller may reuse buf.
     */
    fun parseQuery(buf: ByteArray, len: Int): DnsQuery? {
        // The length must hold minimal IPv4, UDP and DNS headers and must not claim more bytes
        // than buf has.
        if (len < IPV4_HEADER + UDP_HEADER + DNS_HEADER || len > buf.size) return null
        if (((buf[0].toInt() and 0xFF) shr 4) != 4) return null

        // IHL counts 32-bit words, so 0x45 gives 5 * 4 = 20 bytes and 0x46 gives 24, with options
        // skipped below.
        val ipHeaderLen = (buf[0].toInt() and 0x0F) shl 2
        if (ipHeaderLen < IPV4_HEADER || len < ipHeaderLen + UDP_HEADER + DNS_HEADER) return null
        if (((buf[9].toInt() and 0xFF) != PROTOCOL_UDP)) return null
        // The mask keeps the More Fragments flag and the 13-bit fragment offset but not Don't
        // Fragment, so any fragment is rejected.
        if ((u16(buf, 6) and 0x3FFF) != 0) return null

        val srcPort = u16(buf, ipHeaderLen)
        val dstPort = u16(buf, ipHeaderLen + 2)
        if (dstPort != DNS_PORT) return null

        // The DNS length comes from the UDP length, not the IP total length, so padding after the
        // datagram is ignored: ipHeaderLen 20 and udpLen 40 give dnsStart 28 and dnsLen 32, which
        // need len of at least 60.
        val udpLen = u16(buf, ipHeaderLen + 4)
        if (udpLen < UDP_HEADER + DNS_HEADER) return null
        val dnsStart = ipHeaderLen + UDP_HEADER
        val dnsLen = udpLen - UDP_HEADER
        if (dnsStart + dnsLen > len) return null

        // Addresses sit at fixed offsets 12 and 16, which are unaffected by IP options.
        return DnsQuery(
            srcIp = buf.copyOfRange(12, 16),
            dstIp = buf.copyOfRange(16, 20),
            srcPort = srcPort,
            dstPort = dstPort,
            payload = buf.copyOfRange(dnsStart, dnsStart + dnsLen),
        )
    }

    /**
     * The reply has no IP options, a zero identification field and a zero UDP checksum; only the
     * first payloadLen bytes of payload are used.
     */
    fun buildResponse(query: DnsQuery, payload: ByteArray, payloadLen: Int): ByteArray {
        val udpLen = UDP_HEADER + payloadLen
        val totalLen = IPV4_HEADER + udpLen
        val out = ByteArray(totalLen)

        out[0] = 0x45 // IPv4, IHL=20
        putU16(out, 2, totalLen)
        out[6] = 0x40 // Don't Fragment
        out[8] = 64 // TTL
        out[9] = PROTOCOL_UDP.toByte()
        // The query's destination becomes the reply's source, so the answer appears to come from
        // the server the app asked.
        System.arraycopy(query.dstIp, 0, out, 12, 4)
        System.arraycopy(query.srcIp, 0, out, 16, 4)
        // Runs after every other header byte is set, while bytes 10 and 11 are still zero, as the
        // checksum calculation requires.
        putU16(out, 10, ipChecksum(out, IPV4_HEADER))

        putU16(out, 20, query.dstPort)
        putU16(out, 22, query.srcPort)
        putU16(out, 24, udpLen)
        System.arraycopy(payload, 0, out, IPV4_HEADER + UDP_HEADER, payloadLen)
        return out
    }

    /**
     * Needs QDCOUNT (offset 4) to be at least 1 and reads only the first question; bytes map one
     * to one to chars, and the result is lowercased.
     */
    fun questionName(payload: ByteArray): String? {
        if (payload.size < DNS_HEADER || u16(payload, 4) < 1) return null

        var pos = DNS_HEADER
        val labels = StringBuilder()
        while (pos < payload.size) {
            val labelLen = payload[pos].toInt() and 0xFF
            if (labelLen == 0) return labels.toString().lowercase()
            // Lengths above 63, including compression pointer bytes, end the parse with null, as
            // does a label that runs past the payload.
            if (labelLen > 63 || pos + 1 + labelLen > payload.size) return null
            if (labels.isNotEmpty()) labels.append('.')
            for (i in 1..labelLen) labels.append((payload[pos + i].toInt() and 0xFF).toChar())
            pos += labelLen + 1
        }
        // Reached only when the payload ends before the zero-length terminator.
        return null
    }

    /**
     * Ones' complement sum of 16-bit words; headerLen must be even. A sum of 0x12345 folds to
     * 0x2346 and inverts to 0xDCB9.
     */
    fun ipChecksum(buf: ByteArray, headerLen: Int): Int {
        var sum = 0
        var i = 0
        while (i < headerLen) {
            sum += u16(buf, i)
            i += 2
        }
        while (sum ushr 16 != 0) sum = (sum and 0xFFFF) + (sum ushr 16)
        return sum.inv() and 0xFFFF
    }

    private fun u16(buf: ByteArray, off: Int): Int =
        ((buf[off].toInt() and 0xFF) shl 8) or (buf[off + 1].toInt() and 0xFF)

    private fun putU16(buf: ByteArray, off: Int, v: Int) {
        buf[off] = (v ushr 8).toByte()
        buf[off + 1] = (v and 0xFF).toByte()
    }
}
