package uz.himoya.app.guard

import androidx.compose.runtime.mutableStateOf

/**
 * "Bu seans davomida qulf ochilgan" bayrog'i — oddiy vaqtinchalik holat.
 * U jarayon tirik bo'lguncha turadi; saqlanmaydi.
 *
 * Holat Compose `mutableStateOf` ichida yashagani uchun, uni o'qiydigan Compose qismi
 * bayroq o'zgarganda qayta chiziladi.
 */
object AppLock {
    /**
     * Starts false, so every new process begins locked until something sets it.
     */
    private val unlockedState = mutableStateOf(false)

    var unlocked: Boolean
        get() = unlockedState.value
        set(value) { unlockedState.value = value }
}
