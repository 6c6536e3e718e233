/*
 * Plain JUnit tests on the pure filtering code, with no Android runtime: LocalRules' decision per
 * domain, GamblingList matching, DnsPacket parsing and rebuilding IPv4/UDP packets, DnsMessage
 * building and reading DNS messages, SntpMessage reading NTP replies and TimeMath's minute of the
 * day. All inputs are hand-built byte arrays. ipv4() wraps a DNS payload in a raw IPv4 and UDP
 * header with each field adjustable, so that one call reaches one rejection path.
 */
package uz.himoya.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import uz.himoya.app.policy.GamblingList
import uz.himoya.app.policy.Policy
import uz.himoya.app.vpn.BlockReason
import uz.himoya.app.vpn.DnsDecision
import uz.himoya.app.vpn.DnsMessage
import uz.himoya.app.vpn.DnsPacket
import uz.himoya.app.vpn.LocalRules
import uz.himoya.app.vpn.SntpMessage
import uz.himoya.app.vpn.TimeMath

/** The rules under the DNS filter and the trusted clock on plain bytes. */
class FilterRulesTest {

    @Test
    fun localRulesApplyInOrder() {
        // ok.example sits in both lists so the test can show which list wins.
        val lists = Policy(whitelist = setOf("dns.google", "duckduckgo.com", "ok.example"), blacklist = setOf("ok.example", "1xbet.com", "bad.example"))
        // encrypted DNS and safe search win over the whitelist
        assertEquals(DnsDecision.Block(BlockReason.ENCRYPTED_DNS), LocalRules.decide("a.dns.google", lists))
        // duckduckgo.com is whitelisted, yet it is still remapped to its safe-search host.
        assertEquals(DnsDecision.Remap("safe.duckduckgo.com"), LocalRules.decide("duckduckgo.com", lists))
        // The calls that pass no lists rely on decide's default second argument.
        assertEquals(DnsDecision.Remap("forcesafesearch.google.com"), LocalRules.decide("google.uz"))
        // the whitelist wins over the blacklist, the blacklist over gambling
        assertEquals(DnsDecision.ForwardUnfiltered, LocalRules.decide("www.ok.example", lists))
        // Matching ignores case: 1XBET.com hits the blacklist entry 1xbet.com.
        assertEquals(DnsDecision.Block(BlockReason.FAMILY_LIST), LocalRules.decide("1XBET.com", lists))
        assertEquals(DnsDecision.Block(BlockReason.GAMBLING), LocalRules.decide("x.1xbet.com"))
        // With blockGambling off, a gambling domain is forwarded.
        assertEquals(DnsDecision.Forward, LocalRules.decide("x.1xbet.com", Policy(blockGambling = false)))
        // A name that only starts with a listed name is not matched; listed names match only as
        // the end of a domain.
        assertEquals(DnsDecision.Forward, LocalRules.decide("dns.google.example.org"))
        // A null name, as when no question could be read, is forwarded.
        assertEquals(DnsDecision.Forward, LocalRules.decide(null))
        // gambling: keywords anywhere, listed domains by whole labels only
        assertTrue(GamblingList.matches("x-pinup.net") && GamblingList.matches("api.stake.com"))
        // mistake.com contains stake, but not as a whole label, so it does not match.
        assertFalse(GamblingList.matches("mistake.com"))
    }

    /**
     * ihl counts 32-bit words, so the header is ihl * 4 bytes; flags fills bytes 6 and 7, where
     * the default 0x4000 sets only Don't Fragment; proto 17 is UDP.
     */
    private fun ipv4(dns: ByteArray, ihl: Int = 5, dstPort: Int = 53, flags: Int = 0x4000, proto: Int = 17): ByteArray {
        val h = ihl * 4
        val p = ByteArray(h + 8 + dns.size)
        // 0x40 puts IP version 4 in the high nibble of byte 0, beside the header length.
        p[0] = (0x40 or ihl).toByte(); p[6] = (flags shr 8).toByte(); p[7] = flags.toByte(); p[9] = proto.toByte()
        byteArrayOf(10, 0, 0, 7, 10, 0, 0, 2).copyInto(p, 12)
        p[h] = 0x9C.toByte(); p[h + 1] = 0x40                            // source port 40000
        p[h + 2] = (dstPort shr 8).toByte(); p[h + 3] = dstPort.toByte()
        // Only the low byte of the UDP length is written, enough while 8 + dns.size stays below
        // 256.
        p[h + 5] = (8 + dns.size).toByte()
        dns.copyInto(p, h + 8)
        return p
    }

    @Test
    fun packetsParseOnlyWholeUdpQueriesToPort53AndRepliesAreSwappedWithAValidChecksum() {
        val dns = DnsMessage.buildQuery(0x0102, "Ex.example", DnsMessage.TYPE_A)
        // ihl = 6 gives a 24-byte IP header, so the total length passed is 24 + 8 + payload.
        val query = DnsPacket.parseQuery(ipv4(dns, ihl = 6), 24 + 8 + dns.size)!!   // IP options skipped
        assertArrayEquals(dns, query.payload)
        assertEquals("ex.example", DnsPacket.questionName(query.payload))
        assertNull(DnsPacket.parseQuery(ipv4(dns, flags = 0x2000), 28 + dns.size))   // more fragments
        assertNull(DnsPacket.parseQuery(ipv4(dns, flags = 0x0001), 28 + dns.size))   // a later fragment
        assertNull(DnsPacket.parseQuery(ipv4(dns, dstPort = 5353), 28 + dns.size))
        assertNull(DnsPacket.parseQuery(ipv4(dns, proto = 6), 28 + dns.size))
        // One byte less than the 28 + dns.size the packet needs.
        assertNull(DnsPacket.parseQuery(ipv4(dns), 27 + dns.size))                 // cut short

        // The reply swaps addresses and ports, which the next two asserts check.
        val reply = DnsPacket.buildResponse(query, dns, dns.size)
        assertArrayEquals(byteArrayOf(10, 0, 0, 2, 10, 0, 0, 7), reply.copyOfRange(12, 20))
        // The reply's source port is 53 and its destination port is 0x9C40, the query's 40000.
        assertEquals(listOf(0, 53, 0x9C, 0x40), (20..23).map { reply[it].toInt() and 0xFF })
        assertEquals(0, DnsPacket.ipChecksum(reply, 20))                            // a valid header sums to zero
        // 0xFFFF + 0x2346 = 0x12345; folding the carry gives 0x2346, and its one's complement is
        // 0xDCB9.
        assertEquals(0xDCB9, DnsPacket.ipChecksum(byteArrayOf(-1, -1, 0x23, 0x46), 4))     // carry folded in
    }

    @Test
    fun messagesAnswerRecogniseBlocksAndReadAddresses() {
        val query = DnsMessage.buildQuery(0xBEEF, "ex.example", DnsMessage.TYPE_A)
        val nx = DnsMessage.response(query, DnsMessage.RCODE_NXDOMAIN)!!
        assertEquals(0xBEEF, DnsMessage.id(nx))
        // 0x81 is the QR bit 0x80 plus the RD bit 0x01.
        assertEquals(0x81, nx[2].toInt() and 0xFF)                              // QR, RD kept
        // 0x83 is the RA bit 0x80 plus rcode 3.
        assertEquals(0x83, nx[3].toInt() and 0xFF)                              // RA, NXDOMAIN
        // An NXDOMAIN reply does not count as a blocked answer.
        assertFalse(DnsMessage.isBlockedAnswer(nx))

        val v6 = ByteArray(16).also { it[15] = 1 }
        val ok = DnsMessage.response(query, DnsMessage.RCODE_NOERROR, listOf(byteArrayOf(1, 2, 3, 4), v6))!!
        // Asking for TYPE_A returns only the 4-byte record; the 16-byte ::1 record is left out.
        assertEquals(listOf(listOf<Byte>(1, 2, 3, 4)), DnsMessage.addresses(ok, DnsMessage.TYPE_A).map { it.toList() })
        assertFalse(DnsMessage.isBlockedAnswer(ok))
        val zero = DnsMessage.response(query, DnsMessage.RCODE_NOERROR, listOf(ByteArray(4), ByteArray(4)))!!
        assertTrue(DnsMessage.isBlockedAnswer(zero))
        // a compression pointer inside the question is refused
        val pointer = query.copyOf().also { it[12] = 0xC0.toByte() }
        assertNull(DnsMessage.response(pointer, DnsMessage.RCODE_NXDOMAIN))
    }

    @Test
    fun sntpRepliesAndTashkentMinutes() {
        // 0x23 is leap indicator 0, version 4 and mode 3, the client mode.
        assertEquals(0x23, SntpMessage.buildRequest()[0].toInt())
        // The reply helper puts the mode in byte 0 and the stratum in byte 1, and writes the
        // transmit seconds big-endian to bytes 40 to 43 and the fraction to 44 to 47; 0x8000_0000
        // is half a second, hence the + 500 ms.
        fun reply(mode: Int, stratum: Int, seconds: Long, fraction: Long = 0x8000_0000L) = ByteArray(48).also {
            it[0] = mode.toByte(); it[1] = stratum.toByte()
            for (i in 0..3) { it[40 + i] = (seconds shr (24 - 8 * i)).toByte(); it[44 + i] = (fraction shr (24 - 8 * i)).toByte() }
        }
        val unix2020 = 1_577_836_800L
        // NTP seconds count from 1900, 2 208 988 800 s before the Unix epoch, which the parser
        // takes away.
        assertEquals(unix2020 * 1000 + 500, SntpMessage.parseTransmitTimeMs(reply(4, 2, unix2020 + 2_208_988_800L), 48))
        // after 2036 the seconds wrap into the next era
        assertEquals((0x1_0000_0001L - 2_208_988_800L) * 1000 + 500, SntpMessage.parseTransmitTimeMs(reply(4, 2, 1), 48))
        // Rejected in turn: mode 3 (client), stratum 0, and a 47-byte reply, one byte short of 48.
        assertNull(SntpMessage.parseTransmitTimeMs(reply(3, 2, 1), 48))
        assertNull(SntpMessage.parseTransmitTimeMs(reply(4, 0, 1), 48))
        assertNull(SntpMessage.parseTransmitTimeMs(reply(4, 2, 1), 47))

        // At UTC+5, midnight UTC is minute 300; one minute earlier gives 299.
        assertEquals(5 * 60, TimeMath.minuteOfDay(unix2020 * 1000))               // UTC+5
        assertEquals(5 * 60 - 1, TimeMath.minuteOfDay(unix2020 * 1000 - 60_000L))
    }
}
