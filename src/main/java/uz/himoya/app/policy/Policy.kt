/*
 * Holds one snapshot of the blocking settings, with bedtime bounds as minutes after midnight, and
 * decides whether a given minute is inside the bedtime window.
 */
package uz.himoya.app.policy

data class Policy(
    val bedtimeEnabled: Boolean = false,
    val bedtimeStart: Int = 22 * 60,
    val bedtimeEnd: Int = 7 * 60,
    val blockGambling: Boolean = true,
    val blacklist: Set<String> = emptySet(),
    val whitelist: Set<String> = emptySet(),
    val blockedApps: Set<String> = emptySet(),
    val lockSettings: Boolean = false,
    val lockStore: Boolean = false
) {
    /**
     * Start above end means the window crosses midnight: with defaults 1320 and 420, minutes 1400
     * and 300 are bedtime, 600 is not.
     */
    fun isBedtime(minuteOfDay: Int): Boolean = when {
        !bedtimeEnabled || bedtimeStart == bedtimeEnd -> false
        bedtimeStart < bedtimeEnd -> minuteOfDay in bedtimeStart until bedtimeEnd
        else -> minuteOfDay >= bedtimeStart || minuteOfDay < bedtimeEnd
    }
}
