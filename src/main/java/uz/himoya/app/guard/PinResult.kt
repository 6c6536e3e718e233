/*
 * Outcomes of a PIN check: accepted, wrong with attempts left, or locked.
 */
package uz.himoya.app.guard

/** [PinStore.verify] natijasi. */
sealed interface PinResult {
    data object Ok : PinResult
    data class Wrong(val attemptsLeft: Int) : PinResult
    /**
     * untilMillis is the System.currentTimeMillis() time when the lockout ends.
     */
    data class Locked(val untilMillis: Long) : PinResult
}
