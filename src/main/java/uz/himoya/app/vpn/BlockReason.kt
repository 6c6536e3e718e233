package uz.himoya.app.vpn

/**
 * Why a DNS query was blocked.
 */
enum class BlockReason {
    /**
     * Carried in DnsDecision.Block, so each blocked query records exactly one reason.
     */
    ENCRYPTED_DNS,
    FAMILY_LIST,
    GAMBLING,
    ADULT_OR_HARMFUL,
    BEDTIME,
    APP,
}
