/*
 * Runs MainActivity as a signed-in parent against a local SyncServer. A child device is paired
 * through the same server, so child-side calls such as syncOnce and ChildRequests produce the data
 * the parent screens show. Setup stores the parent role and tokens, sets a PIN and marks the lock
 * open. The tests go through the invite flow, request answers, device detail, rules and removal.
 * They then check that server failures keep the list on screen, and that switching role and
 * signing out clear the stored identity. Because the list polls in real time, waits use long
 * timeouts instead of clock advances.
 */
package uz.himoya.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uz.himoya.app.guard.AppLock
import uz.himoya.app.guard.PinStore
import uz.himoya.app.sync.BlockLog
import uz.himoya.app.sync.ChildRequests
import uz.himoya.app.sync.ChildSync
import uz.himoya.app.sync.ParentApi
import uz.himoya.app.sync.Role
import uz.himoya.app.sync.SyncStore
import uz.himoya.app.sync.UnlockRequest
import uz.himoya.app.vpn.BlockReason
import uz.himoya.app.vpn.SystemVpnSettings
import uz.himoya.app.vpn.VpnState
import uz.himoya.stubs.SyncServer

/** ParentApp as MainActivity shows it to a linked parent. */
@RunWith(RobolectricTestRunner::class)
class ParentAppTest {
    /**
     * An empty rule, because each test launches MainActivity itself with open().
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val server = SyncServer()
    private lateinit var parent: String

    @Before fun setUp() {
        resetApp()
        pointAt(server)
        // Fetched before the SyncStore update so that the same token is stored as the parent's and
        // can be passed to invite() by the tests.
        parent = server.parentToken()
        SyncStore.update {
            it.copy(role = Role.PARENT, parentToken = parent, accountEmail = "parent@example.com", userToken = "u")
        }
        // A PIN exists and AppLock is already open, so the activity shows neither PIN creation nor
        // PIN verification (PinTest shows those screens when this is not done).
        PinStore(app).setPin("1234")
        AppLock.unlocked = true
    }

    /**
     * runCatching because one test closes the server itself, so the second close here could throw.
     */
    @After fun tearDown() { closeScreens(); runCatching { server.close() } }

    private fun click(text: String) = rule.waitForText(text).performClick()
    /**
     * Polls for up to 10 s until no node carries the text, for rows that vanish after an answer is
     * sent.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /** The list's 5 s poll runs its delay on kotlinx's own timer (real time), not the main looper: idleFor can't speed it. */
    private fun refresh(text: String) = rule.waitForText(text, 20_000)

    /** The invited child pairs by its code; its device token sits beside the parent's. */
    private fun childPairs() {
        // The child's device token goes into the same SyncStore as the parent's token, so this one
        // process plays both sides.
        SyncStore.update { it.copy(deviceToken = server.pairedDevice()) }
    }

    /**
     * Sends one child status report with protection on or off. Any outcome except FAILED passes.
     */
    private fun report(on: Boolean = true) =
        assertNotEquals(ChildSync.Outcome.FAILED, ChildSync.syncOnce(app, on))

    @Test
    fun parentInvitesAChildAndAnswersItsRequests() {
        open(MainActivity::class.java)
        rule.waitForText(str(R.string.parent_summary_empty))
        click(str(R.string.parent_add_child))
        // Continue stays disabled until both the name field and the email field have text.
        val go = rule.waitForText(str(R.string.action_continue)).assertIsNotEnabled()
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Aziz")
        go.assertIsNotEnabled()
        fields[1].performTextInput("kid@example.com")
        go.assertIsEnabled().performClick()
        rule.waitForText(str(R.string.parent_invite_done_title, "Aziz"))
        click(str(R.string.action_done))
        // The pending invite only appears once the list's next poll has run.
        refresh(str(R.string.parent_invite_pending, "kid@example.com"))
        rule.waitForText(str(R.string.parent_summary_waiting))

        childPairs()
        // The first report from the paired child changes the summary from waiting to ok.
        report()
        val first = ChildRequests.send("a.com", "uy vazifasi")
        // A request with an empty note; only a.com's note is checked on screen.
        val second = ChildRequests.send("b.com", "")
        refresh("a.com")
        rule.waitForText(str(R.string.parent_summary_ok))
        rule.onNodeWithText(str(R.string.parent_request_note, "uy vazifasi")).assertExists()
        // The first Allow today button is a.com's, as the wait for a.com to disappear and the
        // approval of the first request confirm.
        rule.onAllNodesWithText(str(R.string.parent_allow_today))[0].performClick()
        gone("a.com")
        waitFor { ChildRequests.check(first.id).status == UnlockRequest.APPROVED }
        // An allow-today grant runs to the end of the server's current day, not the device's.
        assertEquals(SyncServer.endOfDay(server.now()), ChildRequests.check(first.id).until)
        // Once a.com is gone, only b.com's Deny button is left.
        click(str(R.string.parent_deny))
        gone("b.com")
        waitFor { ChildRequests.check(second.id).status == UnlockRequest.DENIED }

        report(on = false)
        // A report with protection off counts this one device as at risk in the summary.
        refresh(str(R.string.parent_summary_risk, 1))
        rule.onNodeWithText(str(R.string.parent_status_off)).assertExists()
    }

    @Test
    fun deviceDetailShowsStatusAndBlocksEditsRulesAndRemoves() {
        invite(parent, "Aziz", "kid@example.com")
        childPairs()
        // Always-on is off, which makes the missing-always-on warning show. Three checked requests
        // and one block feed the request_counters line, so it reads 3 and 1.
        VpnState.setSystemSettings(SystemVpnSettings(alwaysOn = false))
        repeat(3) { VpnState.countRequest() }
        VpnState.countBlocked()
        BlockLog.add("casino.com", BlockReason.GAMBLING)
        report()
        open(MainActivity::class.java)
        click("Aziz")
        rule.waitForText(str(R.string.status_on_title))
        rule.onNodeWithText(str(R.string.request_counters, 3, 1)).assertExists()
        rule.onNodeWithText(str(R.string.parent_always_on_missing)).assertExists()
        rule.onNodeWithText(str(R.string.parent_recent_blocks)).assertExists()
        rule.onNodeWithText("casino.com").assertExists()

        // Bedtime while fresh; the last-seen age once stale (by the server's clock); off over all.
        VpnState.setBedtimeActive(true)
        report()
        refresh(str(R.string.parent_status_bedtime))
        val t = System.currentTimeMillis()
        // The server's clock is moved two hours ahead, so the last report is stale. The status
        // then shows the hours since the device was last seen, 2, instead of bedtime.
        server.now = { t + 2 * 3_600_000 }
        refresh(str(R.string.parent_last_seen_hours, 2))
        report(on = false)
        refresh(str(R.string.parent_status_off))
        // Once the device reports protection off, the always-on warning is no longer shown.
        rule.onNodeWithText(str(R.string.parent_always_on_missing)).assertDoesNotExist()

        click(str(R.string.parent_rules))
        rule.waitForText(str(R.string.parent_rules_title, "Aziz"))
        rule.onNode(isToggleable() and isOn()).performClick()   // gambling: the only rule on by default
        // Waits for the server's copy of the policy to have gambling off. This shows the toggle
        // was pushed, not only drawn.
        waitFor { !ParentApi.devices().devices.single().policy.blockGambling }
        click(str(R.string.action_back))

        click(str(R.string.parent_remove))
        rule.waitForText(str(R.string.parent_remove_confirm))
        // Only the confirm button is on screen yet, so the device still exists on the server.
        assertEquals(1, ParentApi.devices().devices.size)
        click(str(R.string.parent_remove_confirm))
        rule.waitForText(str(R.string.parent_summary_empty))
        assertEquals(0, ParentApi.devices().devices.size)
    }

    @Test
    fun serverErrorKeepsTheListThenSwitchRoleAndSignOut() {
        invite(parent, "Aziz", "kid@example.com")
        childPairs()
        report()
        ChildRequests.send("a.com", "")
        open(MainActivity::class.java)
        rule.waitForText("a.com")
        // Every request after this point fails, including the answer made on the next line.
        server.close()
        // An answer that can't be sent leaves its request on the list, under the error card.
        click(str(R.string.parent_allow_60))
        refresh(str(R.string.error_server))
        rule.onNodeWithText(str(R.string.error_server_hint)).assertExists()
        rule.onNodeWithText("a.com").assertExists()
        // A rule edit that can't be pushed says so on the rules screen.
        click("Aziz")
        click(str(R.string.parent_rules))
        rule.onNode(isToggleable() and isOn()).performClick()
        rule.waitForText(str(R.string.error_server))
        // A mistyped port fails an edit, a removal and an answer like a closed server does.
        SyncStore.update { it.copy(serverUrl = "http://127.0.0.1:99999") }
        // With the mistyped port, this edit, the removal below and the answer all fail. The test
        // then carries on through the same device's screens.
        rule.onAllNodes(isToggleable())[0].performClick()
        click(str(R.string.action_back))
        click(str(R.string.parent_remove))
        click(str(R.string.parent_remove_confirm))
        click(str(R.string.parent_remove))
        click(str(R.string.action_back))
        click(str(R.string.parent_allow_60))
        // The failed answer leaves a.com on the list.
        rule.waitForText("a.com")

        click(str(R.string.parent_switch_role))
        rule.waitForText(str(R.string.role_title))
        // Switching role clears only the role. Choosing parent again leads back to the account
        // screen, where sign out is offered.
        assertNull(SyncStore.current.role)
        click(str(R.string.role_parent))
        click(str(R.string.account_sign_out))
        rule.waitForText(str(R.string.signin_action))
        // Signing out clears the parent token, the user token and the account email.
        assertNull(SyncStore.current.parentToken)
        assertNull(SyncStore.current.userToken)
        assertNull(SyncStore.current.accountEmail)
    }
}
