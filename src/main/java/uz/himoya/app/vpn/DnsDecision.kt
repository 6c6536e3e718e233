package uz.himoya.app.vpn

/**
 * What to do with one DNS query.
 */
sealed interface DnsDecision {
    /** Forward the query to the upstream resolver. */
    data object Forward : DnsDecision

    /** Remap the query to [target]. */
    data class Remap(val target: String) : DnsDecision

    /** Forward the query without filtering. */
    data object ForwardUnfiltered : DnsDecision

    /** Block the query and record why. */
    data class Block(val reason: BlockReason) : DnsDecision
}
