/*
 * Runs BlockActivity against a local SyncServer. setUp makes a parent token, invites a child and
 * stores both the child's device token and the parent token in the one SyncStore, so the test
 * plays both sides. openFromNotification posts a block through BlockNotifier, finds that
 * notification by its text and opens the activity from its content intent. request() fills in and
 * sends the unlock request, and answer() resolves it through ParentApi as the parent would. The
 * screen then shows its waiting, approved, denied or error state, and an approval adds the domain
 * to TempAllow.
 */
package uz.himoya.app

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uz.himoya.app.notify.BlockNotifier
import uz.himoya.app.policy.TimeText
import uz.himoya.app.sync.ParentApi
import uz.himoya.app.sync.SyncStore
import uz.himoya.app.sync.TempAllow
import uz.himoya.app.vpn.BlockReason
import uz.himoya.app.vpn.TimeMath
import uz.himoya.stubs.SyncServer

/** The block notification opens BlockScreen, whose unlock request reaches the parent. */
@RunWith(RobolectricTestRunner::class)
class BlockScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Each test instance gets its own stub server, which tearDown closes.
     */
    private val server = SyncServer()

    @Before fun setUp() {
        resetApp()
        pointAt(server)
        val parent = server.parentToken()
        invite(parent, "Aziz", "kid@example.com")
        // one test process holds both sides' tokens
        pointAt(server) { it.copy(deviceToken = server.pairedDevice(), parentToken = parent) }
    }

    @After fun tearDown() {
        closeScreens()
        server.close()
    }

    private fun openFromNotification(domain: String, reason: BlockReason) {
        BlockNotifier(app).onBlocked(domain, reason)
        // single() fails unless exactly one notification carries this domain's text, so the second
        // notification in deniedAndFailedRequests is picked by its own domain.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getString(Notification.EXTRA_TEXT) == str(R.string.block_notif_text, domain) }
        // savedIntent is the Intent wrapped in the PendingIntent, so the activity opens just as a
        // tap on the notification would open it.
        open<BlockActivity>(shadowOf(notification.contentIntent).savedIntent)
    }

    private fun request(note: String) {
        rule.waitForText(str(R.string.request_action)).performClick()
        rule.waitForText(str(R.string.request_note_placeholder))
        // The note field is found as the node that accepts text input.
        rule.onNode(hasSetTextAction()).performTextInput(note)
        rule.waitForText(str(R.string.request_send)).performClick()
    }

    /** The parent answers the child's only pending request. */
    private fun answer(minutes: Int?) {
        // Both single() calls fail if there is more than one device or more than one pending
        // request, so each test keeps at most one request open at a time.
        val pending = ParentApi.devices().devices.single().requests.single { it.status == "PENDING" }
        // null denies the request; a number approves it for that many minutes, as answer(null) and
        // answer(15) show.
        ParentApi.resolve(pending.id, minutes)
    }

    @Test
    fun notificationOpensTheScreenAndAnApprovedRequestUnlocksTheSite() {
        openFromNotification("casino.example", BlockReason.GAMBLING)
        rule.waitForText("casino.example").assertIsDisplayed()
        rule.waitForText(str(R.string.block_reason_gambling))
        rule.waitForText(str(R.string.block_action_ok)).assertIsDisplayed()
        request("Uy vazifasi")
        rule.waitForText(str(R.string.request_waiting))
        assertEquals("Uy vazifasi", ParentApi.devices().devices.single().requests.single().note)

        // A mistyped port in the server address fails a 4 s status check; the screen keeps waiting.
        SyncStore.update { it.copy(serverUrl = "http://127.0.0.1:99999") }
        // waitUntil with its 6 000 ms limit only lets 5 000 ms of wall time pass, longer than one
        // failed check, before pointing back at the server.
        val end = System.currentTimeMillis() + 5_000
        rule.waitUntil(6_000) { System.currentTimeMillis() > end }
        pointAt(server)
        answer(15)
        val until = ParentApi.devices().devices.single().requests.single().until
        // The approved text shows the server's end time turned into a minute of the day by
        // TimeMath and formatted by TimeText.
        rule.waitForText(str(R.string.request_approved, TimeText.format(TimeMath.minuteOfDay(until))))
        // TempAllow.active takes the current time in ms and returns the domains still allowed at
        // that moment.
        assertTrue("casino.example" in TempAllow.active(System.currentTimeMillis()))
    }

    @Test
    fun deniedAndFailedRequests() {
        openFromNotification("games.example", BlockReason.FAMILY_LIST)
        request("")
        rule.waitForText(str(R.string.request_waiting))
        answer(null)
        rule.waitForText(str(R.string.request_denied))
        assertTrue(TempAllow.active(System.currentTimeMillis()).isEmpty())

        // With the server closed, sending fails: the error text shows and the request button comes
        // back so the child can try again.
        server.close()
        openFromNotification("other.example", BlockReason.FAMILY_LIST)
        request("")
        rule.waitForText(str(R.string.error_server))
        rule.waitForText(str(R.string.request_action))
    }

    @Test
    fun bedtimeVariantOffersNoRequest() {
        // An empty domain and "07:00" as the opening time: this variant shows when access opens
        // again rather than a domain.
        open<BlockActivity>(BlockActivity.intent(app, "", BlockReason.BEDTIME, "07:00"))
        rule.waitForText(str(R.string.bedtime_opens_at, "07:00"))
        rule.waitForText(str(R.string.bedtime_hint))
        // An empty list of nodes proves the request button is absent.
        assertTrue(rule.onAllNodesWithText(str(R.string.request_action)).fetchSemanticsNodes().isEmpty())
    }
}
