/*
 * Keeps per-target PIN unlock deadlines in memory and checks whether the guard service is enabled.
 * unlock stores the current time plus five minutes on the elapsed-realtime clock. isUnlocked
 * compares that deadline with the current time, so a target that was never unlocked reads as
 * locked.
 */
package uz.himoya.app.apps

import android.content.ComponentName
import android.content.Context
import android.os.SystemClock
import android.provider.Settings

/**
 * Ilova-qo'riqchi darvozalari (Sozlamalar / Store) uchun vaqtinchalik ochilish
 * holati: PIN to'g'ri kiritilgach besh daqiqaga ochiladi, so'ng yana to'siladi.
 */
object AppGuardState {

    private const val UNLOCK_MS = 300_000L

    private val unlockedUntil = HashMap<LockTarget, Long>()

    @Synchronized
    fun unlock(target: LockTarget) {
        unlockedUntil[target] = SystemClock.elapsedRealtime() + UNLOCK_MS
    }

    @Synchronized
    fun isUnlocked(target: LockTarget): Boolean =
        (unlockedUntil[target] ?: 0L) > SystemClock.elapsedRealtime()

    /** Ilova-qo'riqchi xizmati sozlamalarda yoqilganmi. */
    fun isEnabled(context: Context): Boolean {
        return try {
            val enabled = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ).orEmpty()
            val mine = ComponentName(context, AppGuardService::class.java)
            // The setting is a colon-separated list of component names, and either the full or the
            // short flattened form matches, ignoring case.
            enabled.split(':').any {
                it.equals(mine.flattenToString(), true) ||
                    it.equals(mine.flattenToShortString(), true)
            }
        } catch (_: Exception) {
            false
        }
    }
}
