package uz.himoya.app.sync

/** Sync role, server and pairing identities. Persisted by [SyncStore]. */
data class SyncState(
    val role: Role? = null,
    val serverUrl: String = SyncStore.DEFAULT_SERVER_URL,
    val accountEmail: String? = null,
    val userToken: String? = null,
    val parentToken: String? = null,
    val deviceToken: String? = null,
    val childName: String? = null,
    /** Policy version; -1 when none is stored. */
    val policyVersion: Int = -1,
)
