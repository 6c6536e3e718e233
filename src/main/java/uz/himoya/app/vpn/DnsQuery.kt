/*
 * Holds one parsed query's IPv4 addresses, UDP ports and DNS payload.
 */
package uz.himoya.app.vpn

class DnsQuery(
    val srcIp: ByteArray,
    val dstIp: ByteArray,
    val srcPort: Int,
    val dstPort: Int,
    val payload: ByteArray,
)
