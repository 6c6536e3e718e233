/*
 * Formats minute-of-day values as HH:MM and shifts them, wrapping any int, negatives included,
 * into 0..1439: shift(10, -30) gives 1420, "23:40".
 */
package uz.himoya.app.policy

object TimeText {
    const val MINUTES_PER_DAY = 1440

    fun format(minuteOfDay: Int): String {
        val m = wrap(minuteOfDay)
        return "%02d:%02d".format(m / 60, m % 60)
    }

    fun shift(minuteOfDay: Int, delta: Int): Int = wrap(minuteOfDay + delta)

    private fun wrap(minuteOfDay: Int): Int =
        ((minuteOfDay % MINUTES_PER_DAY) + MINUTES_PER_DAY) % MINUTES_PER_DAY
}
