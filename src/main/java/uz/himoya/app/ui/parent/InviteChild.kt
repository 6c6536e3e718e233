package uz.himoya.app.ui.parent

import androidx.compose.runtime.MutableState
import uz.himoya.app.sync.ParentApi

/**
 * Bolani taklif qiladi: kiritilgan ism va e-pochtani (bo'shliqlarsiz) serverga yuboradi.
 */
internal suspend fun inviteChild(name: MutableState<String>, email: MutableState<String>) {
    // Trimmed, so spaces typed before or after either field are never sent.
    ParentApi.invite(name.value.trim(), email.value.trim())
}
