/*
 * Keeps the one current Policy in a StateFlow that readers observe or read through current, and
 * mirrors each stored value into the "policy" preferences file. init must run first: until it
 * does, prefs is null, so store and setDirty only change memory, and the first init then replaces
 * that memory with what was saved. Every mutator is synchronized on the object, so the
 * read-modify-write in update cannot interleave with another write.
 */
package uz.himoya.app.policy

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Policy store. Every change is written through to SharedPreferences; the dirty flag marks
// local edits not yet pushed and is persisted as well.
object PolicyRepo {

    private const val KEY_BEDTIME_ENABLED = "bedtime_enabled"
    private const val KEY_BEDTIME_START = "bedtime_start"
    private const val KEY_BEDTIME_END = "bedtime_end"
    private const val KEY_GAMBLING = "block_gambling"
    private const val KEY_BLACKLIST = "blacklist"
    private const val KEY_WHITELIST = "whitelist"
    private const val KEY_BLOCKED_APPS = "blocked_apps"
    private const val KEY_LOCK_SETTINGS = "lock_settings"
    private const val KEY_LOCK_STORE = "lock_store"
    private const val KEY_DIRTY = "dirty"

    private val _policy = MutableStateFlow(Policy())
    val policy: StateFlow<Policy> = _policy.asStateFlow()

    private var prefs: SharedPreferences? = null

    /**
     * Volatile lets unsynchronized readers see the latest flag; every write to it happens under
     * the object lock.
     */
    @Volatile
    var dirty: Boolean = false
        private set

    val current: Policy get() = _policy.value

    @Synchronized
    fun init(context: Context) {
        // Later calls return at once, so saved values are loaded only on the first call.
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences("policy", Context.MODE_PRIVATE)
        prefs = p
        val d = Policy()
        _policy.value = Policy(
            bedtimeEnabled = p.getBoolean(KEY_BEDTIME_ENABLED, d.bedtimeEnabled),
            bedtimeStart = p.getInt(KEY_BEDTIME_START, d.bedtimeStart),
            bedtimeEnd = p.getInt(KEY_BEDTIME_END, d.bedtimeEnd),
            blockGambling = p.getBoolean(KEY_GAMBLING, d.blockGambling),
            blacklist = p.getStringSet(KEY_BLACKLIST, emptySet())?.toSet().orEmpty(),
            whitelist = p.getStringSet(KEY_WHITELIST, emptySet())?.toSet().orEmpty(),
            blockedApps = p.getStringSet(KEY_BLOCKED_APPS, emptySet())?.toSet().orEmpty(),
            lockSettings = p.getBoolean(KEY_LOCK_SETTINGS, d.lockSettings),
            lockStore = p.getBoolean(KEY_LOCK_STORE, d.lockStore)
        )
        dirty = p.getBoolean(KEY_DIRTY, false)
    }

    // Local edit: applied and marked unpushed.
    @Synchronized
    fun update(transform: (Policy) -> Policy) {
        store(transform(_policy.value))
        setDirty(true)
    }

    // Server state: applied without marking it dirty.
    @Synchronized
    fun applyRemote(policy: Policy) = store(policy)

    // A push of `sent` was acknowledged; keep the dirty flag only if the policy changed since.
    @Synchronized
    fun markClean(sent: Policy) {
        // Data class equality compares every field and the sets by content, so any update made
        // after sent was taken leaves the flag set for a later push.
        if (_policy.value == sent) setDirty(false)
    }

    // Marks the policy as having unpushed changes.
    @Synchronized
    fun markDirty() = setDirty(true)

    private fun setDirty(value: Boolean) {
        dirty = value
        // apply saves in the background; the field is already changed, so readers see the new flag
        // before it reaches disk.
        prefs?.edit()?.putBoolean(KEY_DIRTY, value)?.apply()
    }

    private fun store(next: Policy) {
        _policy.value = next
        // Writes every field in one edit, passing fresh HashSet copies rather than the Policy's
        // own sets; with prefs null nothing is written.
        prefs?.edit()
            ?.putBoolean(KEY_BEDTIME_ENABLED, next.bedtimeEnabled)
            ?.putInt(KEY_BEDTIME_START, next.bedtimeStart)
            ?.putInt(KEY_BEDTIME_END, next.bedtimeEnd)
            ?.putBoolean(KEY_GAMBLING, next.blockGambling)
            ?.putStringSet(KEY_BLACKLIST, next.blacklist.toHashSet())
            ?.putStringSet(KEY_WHITELIST, next.whitelist.toHashSet())
            ?.putStringSet(KEY_BLOCKED_APPS, next.blockedApps.toHashSet())
            ?.putBoolean(KEY_LOCK_SETTINGS, next.lockSettings)
            ?.putBoolean(KEY_LOCK_STORE, next.lockStore)
            ?.apply()
    }
}
