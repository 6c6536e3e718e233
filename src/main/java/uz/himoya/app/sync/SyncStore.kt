/*
 * Holds one in-memory SyncState, published through a StateFlow, and mirrors it into the private
 * "sync" SharedPreferences file. init loads the stored values once and uses the resource URL when
 * no server is stored. update applies a transform, publishes the result and writes every field
 * back. Both methods are synchronized. Before init runs, prefs is null, so update changes only the
 * in-memory state and nothing is saved.
 */
package uz.himoya.app.sync

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import uz.himoya.app.R

/**
 * Tiny SharedPreferences-backed store for role + pairing identities.
 */
object SyncStore {

    /**
     * Used as the initial serverUrl and as buildDefaultUrl until init replaces it with the
     * resource value.
     */
    const val DEFAULT_SERVER_URL = "https://sync.example"

    private val _state = MutableStateFlow(SyncState())
    val state: StateFlow<SyncState> = _state.asStateFlow()
    val current: SyncState get() = _state.value

    private var prefs: SharedPreferences? = null

    private const val KEY_ROLE = "role"
    private const val KEY_SERVER = "server_url_custom"
    private const val KEY_ACCOUNT = "account_email"
    private const val KEY_USER_TOKEN = "user_token"
    private const val KEY_PARENT_TOKEN = "parent_token"
    private const val KEY_DEVICE_TOKEN = "device_token"
    private const val KEY_CHILD_NAME = "child_name"
    private const val KEY_POLICY_VERSION = "policy_version"

    /** Overwritten by init() from R.string.default_server_url. */
    private var buildDefaultUrl = DEFAULT_SERVER_URL

    @Synchronized
    fun init(context: Context) {
        // A repeated call returns at once, so stored values are read only on the first call.
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences("sync", Context.MODE_PRIVATE)
        prefs = p
        // This must be set before the state is built, because a missing KEY_SERVER falls back to
        // it and update compares against it.
        buildDefaultUrl = context.getString(R.string.default_server_url)
        _state.value = SyncState(
            role = p.getString(KEY_ROLE, null)?.let { name -> Role.entries.firstOrNull { it.name == name } },
            serverUrl = p.getString(KEY_SERVER, null) ?: buildDefaultUrl,
            accountEmail = p.getString(KEY_ACCOUNT, null),
            userToken = p.getString(KEY_USER_TOKEN, null),
            parentToken = p.getString(KEY_PARENT_TOKEN, null),
            deviceToken = p.getString(KEY_DEVICE_TOKEN, null),
            childName = p.getString(KEY_CHILD_NAME, null),
            policyVersion = p.getInt(KEY_POLICY_VERSION, -1),
        )
    }

    @Synchronized
    fun update(transform: (SyncState) -> SyncState) {
        // The transform runs under the lock, so two concurrent updates are applied one after the
        // other and neither is lost.
        val next = transform(_state.value)
        _state.value = next
        // Passing null to putString removes the key. When serverUrl equals buildDefaultUrl,
        // KEY_SERVER is removed, so a later init reads the resource default again. apply writes to
        // disk asynchronously.
        prefs?.edit()
            ?.putString(KEY_ROLE, next.role?.name)
            // Persist the override only when it differs from the built-in default.
            ?.putString(KEY_SERVER, next.serverUrl.takeIf { it != buildDefaultUrl })
            ?.putString(KEY_ACCOUNT, next.accountEmail)
            ?.putString(KEY_USER_TOKEN, next.userToken)
            ?.putString(KEY_PARENT_TOKEN, next.parentToken)
            ?.putString(KEY_DEVICE_TOKEN, next.deviceToken)
            ?.putString(KEY_CHILD_NAME, next.childName)
            ?.putInt(KEY_POLICY_VERSION, next.policyVersion)
            ?.apply()
    }
}
