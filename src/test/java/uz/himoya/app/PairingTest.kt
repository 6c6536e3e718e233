/*
 * Tests the pairing and account cards against a local SyncServer. A parent invites a child by
 * email. The test then enters a wrong six-digit code and then the real one, and checks the card's
 * text, the onPaired callback, SyncStore and the server's device list after each step. It ends by
 * unpairing twice. The second time uses a port no connection can reach, which shows that
 * disconnecting clears this phone's token even when the server call cannot be made.
 */
package uz.himoya.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uz.himoya.app.policy.PolicyRepo
import uz.himoya.app.sync.Api
import uz.himoya.app.sync.SyncStore
import uz.himoya.app.ui.settings.AccountCard
import uz.himoya.app.ui.settings.PairingCard
import uz.himoya.app.ui.theme.AppTheme
import uz.himoya.stubs.SyncServer

/** PairingCard and AccountCard, hosted as a caller's screen would. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @get:Rule val rule = createComposeRule()
    private val server = SyncServer()

    /**
     * Each test starts from reset app state, with sync pointed at this test's own server.
     */
    @Before fun setUp() { resetApp(); pointAt(server) }
    @After fun tearDown() = server.close()

    private fun enter(code: String) {
        // The same field is reused for the second code, so the text left from the first attempt is
        // cleared before the new code is typed.
        rule.onAllNodes(hasSetTextAction())[0].apply { performTextClearance(); performTextInput(code) }
        rule.tap(str(R.string.pair_action))
    }

    @Test
    fun pairsByCodeShowsServerErrorsAndUnpairs() {
        val parent = server.parentToken()
        invite(parent, "Aziz", "kid@example.com")
        val code = server.inviteCode("kid@example.com")!!
        var paired = false
        rule.setContent { AppTheme { PairingCard(onPaired = { paired = true }) } }

        // Picks a six-digit code that cannot be the real one: if the invite happens to be 999999,
        // 000000 is entered instead.
        enter(if (code == "999999") "000000" else "999999")
        rule.waitForText("Kod topilmadi yoki eskirgan") // the stub's 404 {"error"} text
        assertFalse(paired)
        assertNull(SyncStore.current.deviceToken)

        enter(code)
        rule.waitForText(str(R.string.pair_connected, "Aziz"))
        waitFor { paired } // the card's coroutine may resume off the main thread under the test clock
        assertTrue(PolicyRepo.dirty)
        assertEquals("Aziz", SyncStore.current.childName)
        // A local function so the device count can be read again after unpairing, both times with
        // the parent's token.
        fun devices() = Api.call("GET", "/api/parent/devices", parent).getJSONArray("devices").length()
        assertEquals(1, devices())

        rule.tap(str(R.string.pair_disconnect))
        rule.waitForText(str(R.string.pair_hint))
        assertNull(SyncStore.current.deviceToken)
        assertEquals(0, devices())

        // Unpairing clears this phone even when the address has a mistyped port.
        SyncStore.update { it.copy(deviceToken = "d-1", serverUrl = "http://127.0.0.1:99999") }
        // 99999 is above the largest port, 65535, so the disconnect request cannot reach any
        // server.
        rule.tap(str(R.string.pair_disconnect))
        rule.waitForText(str(R.string.pair_hint))
        assertNull(SyncStore.current.deviceToken)
    }

    @Test
    fun accountCardShowsTheLinkedChild() {
        SyncStore.update { it.copy(childName = "Aziz", accountEmail = "kid@example.com") }
        rule.setContent { AppTheme { AccountCard() } }
        rule.waitForText(str(R.string.account_child_linked, "Aziz", "kid@example.com"))
    }
}
