package uz.himoya.app.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object VpnState {
    private val _status = MutableStateFlow(ProtectionStatus.OFF)
    val status: StateFlow<ProtectionStatus> = _status.asStateFlow()

    /** Count of DNS queries checked — a number, never a name. */
    private val _checkedRequests = MutableStateFlow(0L)
    val checkedRequests: StateFlow<Long> = _checkedRequests.asStateFlow()

    /** Mirror of the current system VPN settings. */
    private val _systemSettings = MutableStateFlow(SystemVpnSettings())
    val systemSettings: StateFlow<SystemVpnSettings> = _systemSettings.asStateFlow()

    /** Whether the bedtime block is currently active. */
    private val _bedtimeActive = MutableStateFlow(false)
    val bedtimeActive: StateFlow<Boolean> = _bedtimeActive.asStateFlow()

    fun setSystemSettings(value: SystemVpnSettings) {
        _systemSettings.value = value
    }

    fun setBedtimeActive(value: Boolean) {
        _bedtimeActive.value = value
    }

    fun setStatus(value: ProtectionStatus) {
        _status.value = value
    }

    fun countRequest() {
        _checkedRequests.update { it + 1 }
    }

    /** Count of blocked DNS queries. */
    private val _blockedRequests = MutableStateFlow(0L)
    val blockedRequests: StateFlow<Long> = _blockedRequests.asStateFlow()

    fun countBlocked() {
        _blockedRequests.update { it + 1 }
    }
}
