package uz.himoya.app

import android.app.Notification
import android.app.NotificationManager
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import uz.himoya.app.policy.PolicyRepo
import uz.himoya.app.policy.TimeText
import uz.himoya.app.sync.BlockLog
import uz.himoya.app.sync.TempAllow
import uz.himoya.app.vpn.GuardVpnService
import uz.himoya.app.vpn.ProtectionStatus
import uz.himoya.app.vpn.TrustedClock
import uz.himoya.app.vpn.VpnState
import uz.himoya.stubs.DnsUpstream
import uz.himoya.stubs.SntpServer
import uz.himoya.stubs.TunBuilderShadow

/** GuardVpnService and DnsForwarder on the tun stand-in, with local upstreams. */
@RunWith(RobolectricTestRunner::class)
class ProtectionTest {
    private val family = DnsUpstream()
    private val unfiltered = DnsUpstream()
    private lateinit var service: ServiceController<GuardVpnService>

    @Before fun setUp() {
        resetApp()
        // Set before the service is started in this same setup.
        System.setProperty("himoya.dns.family", family.address)
        System.setProperty("himoya.dns.unfiltered", unfiltered.address)
        // As HomeScreen's turn-on does once consent is given.
        GuardVpnService.start(app)
        // nextStartedService is the intent queued by start(). Building the service from it and
        // calling startCommand runs the service's start the way the system would.
        service = Robolectric.buildService(GuardVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    @After fun tearDown() {
        service.destroy()
        listOf(family, unfiltered).forEach { it.close() }
        System.setProperty("himoya.dns.family", "127.0.0.1:9")
        System.setProperty("himoya.dns.unfiltered", "127.0.0.1:9")
    }

    private class Reply(val packet: ByteArray) {
        /**
         * Byte 31 is the DNS header's fourth byte (offset 28 + 3), and its low nibble is the
         * response code. 3 is NXDOMAIN and 0 is no error.
         */
        val rcode get() = packet[31].toInt() and 0x0F
        /** A records' addresses, after the question of [name]. */
        fun addresses(name: String): List<String> {
            // Skips 28 bytes of IPv4 and UDP headers, the 12-byte DNS header and the question. A
            // name of n characters encodes to n + 2 bytes, followed by 4 bytes of type and class.
            // For news.example that is 28 + 12 + 14 + 4 = 58.
            var pos = 28 + 12 + name.length + 2 + 4
            // ANCOUNT sits at 28 + 6 = 34. Each answer is read as a 2-byte compressed name, then
            // type, class, TTL and RDLENGTH (12 bytes in all, with the length at pos + 10), then
            // the address bytes.
            return (0 until u16(packet, 34)).map {
                val len = u16(packet, pos + 10)
                pos += 12 + len
                packet.copyOfRange(pos - len, pos).joinToString(".") { b -> (b.toInt() and 0xFF).toString() }
            }
        }
    }

    /** An IPv4/UDP DNS query for [name] from 10.111.222.1:40000 to 10.111.222.2:53 through the tun. */
    private fun ask(name: String): Reply? {
        // Query id 0x1234, flags 0x0100 (recursion desired) and one question. Each label is
        // written as its length then its bytes, and the name ends with a zero byte, followed by
        // type A (1) and class IN (1).
        val dns = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) +
            name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } + byteArrayOf(0, 0, 1, 0, 1)
        val ip = ByteArray(28)
        // 0x45 is IPv4 with a five-word header, 17 is UDP, and the total length is at bytes 2 and
        // 3.
        ip[0] = 0x45; ip[9] = 17; put16(ip, 2, 28 + dns.size)
        byteArrayOf(10, 111, 222.toByte(), 1).copyInto(ip, 12)
        byteArrayOf(10, 111, 222.toByte(), 2).copyInto(ip, 16)
        // UDP source and destination ports, then the UDP length, which is 8 header bytes plus the
        // DNS payload.
        put16(ip, 20, 40000); put16(ip, 22, 53); put16(ip, 24, 8 + dns.size)
        val peer = TunBuilderShadow.peer!!.fileDescriptor
        val packet = ip + dns
        Os.write(peer, packet, 0, packet.size)
        val poll = arrayOf(StructPollfd().apply { fd = peer; events = OsConstants.POLLIN.toShort() })
        // Waits up to 5 s for a reply, and returns null if none comes.
        if (Os.poll(poll, 5_000) == 0) return null
        val buf = ByteArray(4096)
        // Os.read returns the byte count, so copyOf trims the buffer to the reply.
        val reply = Reply(buf.copyOf(Os.read(peer, buf, 0, buf.size)))
        // addresses and ports swapped, back to the asker
        assertArrayEquals(byteArrayOf(10, 111, 222.toByte(), 2, 10, 111, 222.toByte(), 1), reply.packet.copyOfRange(12, 20))
        assertEquals(53 to 40000, u16(reply.packet, 20) to u16(reply.packet, 22))
        return reply
    }

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { it.channelId == "blocked_sites" }

    @Test
    fun filtersBlocksNotifiesAndForwards() {
        assertEquals(ProtectionStatus.ON, VpnState.status.value)
        PolicyRepo.update { it.copy(blacklist = setOf("bad.example"), whitelist = setOf("school.example")) }
        family.answer("news.example", "93.184.216.34")
        family.answer("safe.duckduckgo.com", "10.20.30.40")
        family.block("adult.example")
        unfiltered.answer("school.example", "10.9.9.9")

        // NXDOMAIN for a gambling name, a subdomain of a blacklisted name, and dns.google.
        assertEquals(3, ask("www.1xbet.com")!!.rcode)
        assertEquals(3, ask("cdn.bad.example")!!.rcode)
        assertEquals(3, ask("dns.google")!!.rcode)
        assertEquals(listOf("93.184.216.34"), ask("news.example")!!.addresses("news.example"))
        assertEquals(listOf("0.0.0.0"), ask("adult.example")!!.addresses("adult.example"))
        // safe search: the safe endpoint's address under the original question
        val safe = ask("duckduckgo.com")!!
        assertEquals(0, safe.rcode)
        assertEquals(listOf("10.20.30.40"), safe.addresses("duckduckgo.com"))
        // the whitelist goes to the unfiltered upstream only
        assertEquals(listOf("10.9.9.9"), ask("school.example")!!.addresses("school.example"))
        // The whitelisted name never reaches the family upstream.
        assertFalse("school.example" in family.asked)

        // the encrypted-DNS host is neither logged nor notified
        waitFor { BlockLog.snapshot().size == 3 }
        assertEquals(
            listOf("1xbet.com" to "GAMBLING", "cdn.bad.example" to "FAMILY_LIST", "adult.example" to "ADULT_OR_HARMFUL"),
            BlockLog.snapshot().map { it.domain to it.reason },
        )
        waitFor { VpnState.checkedRequests.value == 7L }
        // All 7 queries are counted. 4 are blocked: 1xbet, cdn.bad.example, dns.google and
        // adult.example.
        assertEquals(4L, VpnState.blockedRequests.value)
        // one notification per blocked site
        val texts = notifications().map { it.extras.getString(Notification.EXTRA_TEXT) }
        assertEquals(setOf("www.1xbet.com", "cdn.bad.example", "adult.example").map { str(R.string.block_notif_text, it) }.toSet(), texts.toSet())
    }

    @Test
    fun aTemporaryGrantLetsABlacklistedNameThroughUntilItLapses() {
        PolicyRepo.update { it.copy(blacklist = setOf("games.example")) }
        unfiltered.answer("games.example", "10.1.1.1")
        // A grant expiring a minute from TrustedClock's now lets the blacklisted name through to
        // the unfiltered upstream. One that expired a millisecond ago gets NXDOMAIN.
        TempAllow.replace(mapOf("games.example" to TrustedClock.nowUtcMs() + 60_000))
        assertEquals(listOf("10.1.1.1"), ask("games.example")!!.addresses("games.example"))
        TempAllow.replace(mapOf("games.example" to TrustedClock.nowUtcMs() - 1))
        assertEquals(3, ask("games.example")!!.rcode)
    }

    @Test
    fun bedtimeRebuildsTheTunnelAndRefusesEverythingThenTurningOffStops() {
        val now = TrustedClock.minuteOfDay()
        val end = TimeText.shift(now, 60)
        // The window runs from the current trusted minute to an hour later, so bedtime is active
        // at once.
        PolicyRepo.update { it.copy(bedtimeEnabled = true, bedtimeStart = now, bedtimeEnd = end) }
        val dayTun = TunBuilderShadow.peer
        GuardVpnService.refresh(app)
        // refresh() queues an intent, and delivering it as start id 2 makes the service rebuild
        // the tun.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(TunBuilderShadow.peer !== dayTun)
        // The old tun's peer is no longer in use, so the test closes it.
        dayTun!!.close()
        // The bedtime tun routes all IPv4 traffic through itself.
        assertTrue("0.0.0.0/0" in TunBuilderShadow.routes)
        assertTrue(VpnState.bedtimeActive.value)
        family.answer("news.example", "93.184.216.34")
        assertEquals(3, ask("news.example")!!.rcode)
        val ongoing = shadowOf(service.get()).lastForegroundNotification
        assertEquals(str(R.string.bedtime_opens_at, TimeText.format(end)), ongoing.extras.getString(Notification.EXTRA_TEXT))
        // The query was refused without asking the family upstream.
        assertFalse("news.example" in family.asked)

        GuardVpnService.stop(app)
        // The stop intent goes through the same start path as start id 3.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        assertEquals(ProtectionStatus.OFF, VpnState.status.value)
        assertFalse(VpnState.bedtimeActive.value)
    }

    @Test
    fun trustedClockFollowsTheTimeServerAndKeepsTheDeviceClockWithoutOne() {
        System.setProperty("himoya.ntp.server", "127.0.0.1:9")
        // Nothing answers NTP on port 9, so sync fails and the clock stays unsynced.
        assertFalse(TrustedClock.sync { true })
        assertFalse(TrustedClock.isSynced)
        SntpServer().use { ntp ->
            ntp.offsetMs = 3 * 3_600_000L
            System.setProperty("himoya.ntp.server", ntp.address)
            assertTrue(TrustedClock.sync { true })
            val expected = System.currentTimeMillis() + ntp.offsetMs
            // Trusted time is the device time plus the server's 3 h offset, allowed 2 s of drift.
            assertTrue(Math.abs(TrustedClock.nowUtcMs() - expected) < 2_000)
            // Asia/Tashkent is UTC+5 all year
            assertEquals(Math.floorMod(expected / 60_000 + 300, 1440L).toInt(), TrustedClock.minuteOfDay())
        }
    }
}

private fun u16(b: ByteArray, off: Int) = ((b[off].toInt() and 0xFF) shl 8) or (b[off + 1].toInt() and 0xFF)

private fun put16(b: ByteArray, off: Int, v: Int) { b[off] = (v shr 8).toByte(); b[off + 1] = v.toByte() }
