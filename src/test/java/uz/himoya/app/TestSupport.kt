package uz.himoya.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uz.himoya.app.apps.AppGuardState
import uz.himoya.app.guard.AppLock
import uz.himoya.app.policy.Policy
import uz.himoya.app.policy.PolicyRepo
import uz.himoya.app.sync.BlockLog
import uz.himoya.app.sync.SyncState
import uz.himoya.app.sync.SyncStore
import uz.himoya.app.sync.TempAllow
import uz.himoya.app.vpn.TrustedClock
import uz.himoya.app.vpn.VpnState
import uz.himoya.stubs.SyncServer

val app: Application get() = RuntimeEnvironment.getApplication()

fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

/** The app's singletons outlive a Robolectric test: each test starts them from scratch. */
fun resetApp() {
    fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }
    fun <T> flow(owner: Any, name: String) = @Suppress("UNCHECKED_CAST") (field(owner, name).get(owner) as MutableStateFlow<T>)
    field(SyncStore, "prefs").set(SyncStore, null)
    flow<SyncState>(SyncStore, "_state").value = SyncState()
    field(PolicyRepo, "prefs").set(PolicyRepo, null)
    flow<Policy>(PolicyRepo, "_policy").value = Policy()
    field(PolicyRepo, "dirty").set(PolicyRepo, false)
    flow<Long>(VpnState, "_checkedRequests").value = 0L
    flow<Long>(VpnState, "_blockedRequests").value = 0L
    VpnState.setStatus(uz.himoya.app.vpn.ProtectionStatus.OFF)
    VpnState.setBedtimeActive(false)
    VpnState.setSystemSettings(uz.himoya.app.vpn.SystemVpnSettings())
    (field(AppGuardState, "unlockedUntil").get(AppGuardState) as MutableMap<*, *>).clear()
    (field(BlockLog, "pending").get(BlockLog) as MutableList<*>).clear()
    (field(BlockLog, "lastSeen").get(BlockLog) as MutableMap<*, *>).clear()
    field(TrustedClock, "base").set(TrustedClock, null)
    field(TrustedClock, "lastAttemptElapsed").set(TrustedClock, 0L)
    TempAllow.replace(emptyMap())
    AppLock.unlocked = false
    System.clearProperty("himoya.ntp.server")
    uz.himoya.stubs.TunBuilderShadow.reset()
}

/** Screens a test opened: one left running keeps Compose busy in the next test. */
private val opened = ArrayList<ActivityScenario<*>>()

fun <A : Activity> open(activity: Class<A>): ActivityScenario<A> = ActivityScenario.launch(activity).also { opened += it }

fun <A : Activity> open(intent: Intent): ActivityScenario<A> = ActivityScenario.launch<A>(intent).also { opened += it }

/** Every test class that opens screens calls this in @After. */
fun closeScreens() {
    opened.forEach { runCatching { it.close() } }
    opened.clear()
}

/** The stores loaded and pointed at [server] through the app's own server setting. */
fun pointAt(server: SyncServer, state: (SyncState) -> SyncState = { it }) {
    SyncStore.init(app)
    PolicyRepo.init(app)
    SyncStore.update { state(it.copy(serverUrl = server.url)) }
}

/** Runs the main looper's tasks due within [ms] (postDelayed, SystemClock); a Compose `delay` runs in real time. */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Waits (real time, for the app's IO threads) until [text] shows; else says what showed. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
    try {
        waitUntil(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("no \"$text\" with ${SyncStore.current} on:\n" + onAllNodes(isRoot()).printToString(), e)
    }
    return onNodeWithText(text)
}

/** Waits (real time) until [condition] holds. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** A parent account on [this] server (as the parent's own phone would make it): its parent token. */
fun SyncServer.parentToken(email: String = "parent@example.com"): String {
    val idToken = uz.himoya.stubs.GoogleSignInStandIn.idToken(SyncServer.CLIENT_ID, email)
    val user = uz.himoya.app.sync.Api.call("POST", "/api/auth/google", null, org.json.JSONObject().put("idToken", idToken))
    return uz.himoya.app.sync.Api.call("POST", "/api/me/parent", user.getString("userToken"), org.json.JSONObject())
        .getString("parentToken")
}

/** The child invited as [email] pairs by its invite's code (/api/pair): its device token. */
fun SyncServer.pairedDevice(email: String = "kid@example.com"): String =
    uz.himoya.app.sync.Api.call("POST", "/api/pair", null, org.json.JSONObject().put("code", inviteCode(email)))
        .getString("deviceToken")

/** The parent with [parentToken] invites a child by e-mail. */
fun invite(parentToken: String, name: String, email: String) {
    uz.himoya.app.sync.Api.call(
        "POST", "/api/parent/invites", parentToken, org.json.JSONObject().put("childName", name).put("email", email),
    )
}
