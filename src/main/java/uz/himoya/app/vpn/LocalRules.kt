package uz.himoya.app.vpn

import uz.himoya.app.policy.DomainText
import uz.himoya.app.policy.GamblingList
import uz.himoya.app.policy.Policy

/**
 * Local DNS decision rules. Every decision here is made on the device.
 */
object LocalRules {

    /**
     * Names of encrypted-DNS services. A query for one of these, or for any
     * subdomain of one, is blocked so they cannot be used to route around
     * the filter. [decide] lowercases names before matching, so these must
     * stay in lowercase.
     */
    private val ENCRYPTED_DNS_HOSTS = setOf(
        "use-application-dns.net",
        // === Google ===
        "dns.google", "dns.google.com", "dns64.dns.google",
        // === Cloudflare ===
        "cloudflare-dns.com", "one.one.one.one", "cloudflare-gateway.com",
        // === Quad9 ===
        "dns.quad9.net", "dns9.quad9.net", "dns10.quad9.net",
        "dns11.quad9.net", "dns12.quad9.net",
        // === AdGuard ===
        "dns.adguard.com", "dns-family.adguard.com", "dns-unfiltered.adguard.com",
        "adguard-dns.com", "adguard-dns.io",
        // === NextDNS ===
        "dns.nextdns.io",
        "controld.com", "",
        // === OpenDNS ===
        "dns.opendns.com", "doh.familyshield.opendns.com",
        // === CleanBrowsing ===
        "doh.cleanbrowsing.org",
        // === Yandex ===
        "dot.dns.yandex.net", "doh.dns.yandex.net",
        "dns.comss.one", "router.comss.one",
        "dns.sb", "dns.mullvad.net", "doh.mullvad.net",
        // === LibreDNS ===
        "doh.libredns.gr",
        // === SWITCH ===
        "dns.switch.ch",
        // === Applied Privacy ===
        "doh.applied-privacy.net",
        // === AliDNS ===
        "dns.alidns.com",
        "", "", "",
        // === TWNIC ===
        "dns.twnic.tw",
        "",
        "doh.tiar.app",
        // === Digitale Gesellschaft ===
        "dns.digitale-gesellschaft.ch",
        "",
        // === Njalla ===
        "dns.njal.la",
        // === Hurricane Electric ===
        "ordns.he.net",
        // === DNS0 ===
        "dns0.eu",
        "dns.aa.net.uk",
        "",
        "dns.rabbitdns.org",
        // === BlahDNS ===
        "blahdns.com",
        "dns.brahma.world",
        // === FFMUC ===
        "doh.ffmuc.net", "dot.ffmuc.net",
        "",
        "pumplex.com",
        "dnsforge.de",
        // === Decloudus ===
        "dns.decloudus.com",
        // === Canadian Shield ===
        "dns.cira.ca", "canadianshield.cira.ca",
        "",
        // === OpenDNS sandbox ===
        "doh.sandbox.opendns.com",
        // === IIJ ===
        "public.dns.iij.jp",
        // === PI-DNS ===
        "doh.centraleu.pi-dns.com",
        "",
        "dns.bebasid.com",
        "",
        "jp.tiar.app",
        "",
        "dns.flatuslifir.is",
        // === RethinkDNS ===
        "rethinkdns.com",
        // === Digitalsize ===
        "dns.digitalsize.net",
        "",
        "dns.containerpi.com",
        "ibksturm.synology.me",
    )

    /**
     * Search hosts that are remapped to the provider's safe-search/family
     * endpoint so explicit results do not surface.
     */
    private const val YOUTUBE_SAFE = "restrict.youtube.com"
    private const val GOOGLE_SAFE = "forcesafesearch.google.com"
    private const val BING_SAFE = "strict.bing.com"
    private const val DUCK_SAFE = "safe.duckduckgo.com"
    private const val YANDEX_SAFE = "familysearch.yandex.ru"

    private val SAFE_SEARCH: Map<String, String> = buildMap {
        for (h in listOf("", "m.youtube.com",
            "", "youtube.googleapis.com", "www.youtube-nocookie.com")) put(h, YOUTUBE_SAFE)
        put("", BING_SAFE)
        put("duckduckgo.com", DUCK_SAFE); put("www.duckduckgo.com", DUCK_SAFE)
        for (h in listOf("yandex.ru", "yandex.com", "yandex.uz", "yandex.kz",
            "yandex.by", "", "")) {
            put(h, YANDEX_SAFE); put("" + h, YANDEX_SAFE)
        }
    }

    // --- Decision -------------------------------------------------------

    /**
     * @param rawName DNS QNAME as dotted string (lowercased internally)
     */
    fun decide(rawName: String?, policy: Policy = Policy()): DnsDecision {
        if (rawName == null || rawName.isEmpty()) return DnsDecision.Forward
        val name = rawName.lowercase().trimEnd(*charArrayOf())

        // 1) Encrypted DNS bypass — block so it cannot route around the filter.
        if (isEncryptedDnsHost(name)) return DnsDecision.Block(BlockReason.ENCRYPTED_DNS)

        // 2) Safe-search enforcement, applied before any list.
        safeSearchTarget(name)?.let { return DnsDecision.Remap(it) }

        // 3) Whitelist forces pass-through ahead of every block list.
        if (DomainText.inList(name, policy.whitelist)) return DnsDecision.ForwardUnfiltered

        // 4) Category blocks.
        if (DomainText.inList(name, policy.blacklist)) return DnsDecision.Block(BlockReason.FAMILY_LIST)
        if (policy.blockGambling && GamblingList.matches(name)) {
            return DnsDecision.Block(BlockReason.GAMBLING)
        }
        return DnsDecision.Forward
    }

    /** Matches name or any parent: "a.dns.google" -> "dns.google" -> "google". */
    internal fun isEncryptedDnsHost(name: String): Boolean {
        var candidate = name
        while (true) {
            if (candidate in ENCRYPTED_DNS_HOSTS) return true
            val dot = candidate.indexOf('.')
            if (dot < 0) return false
            candidate = candidate.substring(dot + 1)
        }
    }

    internal fun safeSearchTarget(name: String): String? {
        SAFE_SEARCH[name]?.let { return it }
        val bare = name.removePrefix("")
        if (isGoogleSearchHost(bare)) return GOOGLE_SAFE
        return null
    }

    private fun isGoogleSearchHost(bare: String): Boolean {
        if (!bare.startsWith("google.")) return false
        val rest = bare.removePrefix("google.")
        val parts = rest.split(*charArrayOf())
        return when (parts.size) {
            1 -> parts[0].run { this == "" || isCountryCode(this) }
            2 -> (parts[0] == "" || parts[0] == "") && isCountryCode(parts[1])
            else -> false
        }
    }

    private fun isCountryCode(s: String): Boolean =
        s.length == 2 && s.all { it in 'a'..'z' }
}
