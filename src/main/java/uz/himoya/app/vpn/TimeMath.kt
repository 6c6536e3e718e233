package uz.himoya.app.vpn

import java.util.TimeZone
import uz.himoya.app.policy.TimeText

/**
 * Converts a UTC instant into "minutes since local midnight" in the fixed
 * `Asia/Tashkent` zone, independent of the device's own time zone.
 */
object TimeMath {

    /** The zone minutes of day are counted in. */
    const val ZONE_ID = "Asia/Tashkent"

    // The offset is looked up by UTC instant, never from the wall clock.
    private val zone = TimeZone.getTimeZone(ZONE_ID)

    /**
     * Minutes since local midnight of `Asia/Tashkent`, in `0..1439`, for the
     * instant [utcMs]. Pure: the caller supplies the clock.
     */
    fun minuteOfDay(utcMs: Long): Int {
        val localMs = utcMs + zone.getOffset(utcMs)
        return Math.floorMod(localMs / 60_000L, TimeText.MINUTES_PER_DAY.toLong()).toInt()
    }
}
