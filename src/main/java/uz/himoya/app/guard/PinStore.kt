package uz.himoya.app.guard

import android.content.Context
import android.content.SharedPreferences

/**
 * PIN xeshini va brute-force holatini saqlash ([PinHasher]). Qiymatlar oddiy SharedPreferences'da turadi —
 * faqat tuz + PBKDF2 xeshi (PIN o'zi emas).
 *
 * Brute-force qulfi: har [PinHasher.ATTEMPTS_PER_ROUND] noto'g'ri urinishda, eksponensial kechikish bilan
 * qulflanadi. Holat jarayon o'lganida ham saqlanib qolishi uchun qulf SharedPreferences'da, tabiiy vaqt bo'yicha yuradi.
 */
class PinStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("guard", Context.MODE_PRIVATE)

    /** PIN belgilanganmi. */
    val isSet: Boolean
        get() = prefs.contains(KEY_HASH)

    /** 0 bo'lmasa — qulf shu vaqtgacha (ms) davom etadi. */
    fun lockedUntil(): Long = prefs.getLong(KEY_LOCKED_UNTIL, 0L)

    /** Yangi PIN belgilash — [PinHasher.isValidPin] qabul qilishi shart. Muvaffaqiyatsiz urinish sanagichini tozalaydi. */
    @Synchronized
    fun setPin(pin: String) {
        require(PinHasher.isValidPin(pin))
        val salt = PinHasher.newSalt()
        // The salt and hash are written together with the counters reset, so a new PIN starts with
        // no failures and no running lock.
        prefs.edit()
            .putString(KEY_SALT, PinHasher.toHex(salt))
            .putString(KEY_HASH, PinHasher.toHex(PinHasher.hash(pin, salt)))
            .remove(KEY_FAILURES)
            .remove(KEY_LOCKED_UNTIL)
            .commit()
    }

    /** PIN'ni tekshirish va urinish sanagichini yangilash. Sinxron saqlanadi (`commit()`). */
    @Synchronized
    fun verify(pin: String): PinResult {
        val now = System.currentTimeMillis()
        val lockedUntil = lockedUntil()
        // This check runs before hashing, so attempts during a lock neither cost a PBKDF2 run nor
        // add to the failure count.
        if (now < lockedUntil) return PinResult.Locked(lockedUntil)

        val saltHex = prefs.getString(KEY_SALT, null)
        val hashHex = prefs.getString(KEY_HASH, null)
        if (saltHex != null && hashHex != null &&
            PinHasher.matches(pin, PinHasher.fromHex(saltHex), PinHasher.fromHex(hashHex))
        ) {
            prefs.edit().remove(KEY_FAILURES).remove(KEY_LOCKED_UNTIL).commit()
            return PinResult.Ok
        }

        // The count is cleared only by a correct PIN or by setPin, so it keeps growing across
        // rounds and each later lock is longer.
        val failures = prefs.getInt(KEY_FAILURES, 0) + 1
        val lockDuration = PinHasher.lockDurationMs(failures)
        val newLockedUntil = if (lockDuration > 0) now + lockDuration else 0L
        // commit() writes synchronously, so the new count is stored before the result returns and
        // a process kill cannot undo it.
        prefs.edit()
            .putInt(KEY_FAILURES, failures)
            .putLong(KEY_LOCKED_UNTIL, newLockedUntil)
            .commit()

        return if (lockDuration > 0) {
            PinResult.Locked(newLockedUntil)
        } else {
            // A lock happens exactly on multiples of the round size, so this is always between 1
            // and ATTEMPTS_PER_ROUND - 1; for example, 3 failures leave 2.
            PinResult.Wrong(PinHasher.ATTEMPTS_PER_ROUND - failures % PinHasher.ATTEMPTS_PER_ROUND)
        }
    }

    private companion object {
        const val KEY_SALT = "pin_salt"
        const val KEY_HASH = "pin_hash"
        const val KEY_FAILURES = "pin_failures"
        const val KEY_LOCKED_UNTIL = "pin_locked_until"
    }
}
