package uz.himoya.app.sync

import uz.himoya.app.apps.AppInfo
import uz.himoya.app.policy.Policy

/** Bola qurilmasining holati va sozlamalari. */
data class ChildDevice(
    val id: String,
    val name: String,
    val lastSeenAt: Long,
    val protectionOn: Boolean,
    val bedtimeActive: Boolean,
    val alwaysOn: Boolean?,
    val checked: Long,
    val blocked: Long,
    val policy: Policy,
    val events: List<BlockEvent>,
    val requests: List<UnlockRequest>,
    val apps: List<AppInfo>,
    val appGuardOn: Boolean,
)
