package uz.himoya.app.vpn

/**
 * System always-on VPN settings, exposed through [VpnState.systemSettings].
 *
 * A null field means "unknown".
 */

data class SystemVpnSettings(
    val alwaysOn: Boolean? = null,
    val lockdown: Boolean? = null,
)
