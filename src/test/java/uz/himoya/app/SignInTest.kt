/*
 * Robolectric Compose tests drive MainActivity's sign-in screen against a local SyncServer and the
 * GoogleSignInStandIn credential provider. setUp resets the app's singletons, registers the
 * provider before the activity opens, and points the stores at the server; tearDown closes screens
 * and then the server. Each test changes the server's googleClientId or the provider's shared
 * error between attempts, then checks which message shows and what SyncStore kept.
 */
package uz.himoya.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uz.himoya.app.sync.SyncStore
import uz.himoya.stubs.GoogleSignInStandIn
import uz.himoya.stubs.SyncServer

/** The sign-in screen's errors and its server address field. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A blank client id makes /api/config report sign-in as not configured, which is the first
     * case the error test expects.
     */
    private val server = SyncServer(googleClientId = "")

    @Before fun setUp() {
        resetApp()
        // The provider must be registered before open() creates the activity.
        GoogleSignInStandIn.install(app)
        // error lives in a companion object, so it outlives the test that set it; clearing it
        // keeps one test's failure out of the next.
        GoogleSignInStandIn.error = null
        pointAt(server)
        open(MainActivity::class.java)
    }

    @After fun tearDown() { closeScreens(); server.close() }

    private fun click(text: String) = rule.waitForText(text).performClick()

    /** Taps sign-in and waits until the attempt has ended. */
    private fun signIn() {
        click(str(R.string.signin_action))
        rule.waitForText(str(R.string.signin_action))
    }

    /**
     * substring = true lets the fixed part of a formatted message match whatever argument was
     * filled in.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun eachSignInErrorIsNamedAndACancelIsNot() {
        signIn()
        rule.waitForText(str(R.string.signin_not_configured))

        server.googleClientId = SyncServer.CLIENT_ID
        GoogleSignInStandIn.error = NoCredentialException("hisob yo'q")
        signIn()
        rule.waitForText(str(R.string.signin_failed, "hisob yo'q"))

        GoogleSignInStandIn.error = GetCredentialCancellationException()
        signIn()
        // Formatting signin_failed with "" leaves only its fixed text, so with substring matching
        // this catches a failure message for any reason.
        assertTrue(listOf(str(R.string.signin_failed, ""), str(R.string.signin_not_configured)).none(::shows))

        GoogleSignInStandIn.error = null
        // With the server closed, the attempt cannot reach it, so the server error shows and no
        // user token is stored.
        server.close()
        signIn()
        rule.waitForText(str(R.string.error_server))
        assertNull(SyncStore.current.userToken)
    }

    @Test
    fun serverFieldSavesOnlyHttpAddresses() {
        fun save(text: String) {
            // The field's label includes the current address, so after each successful save the
            // next tap looks for the new label.
            click(str(R.string.server_url_label, SyncStore.current.serverUrl))
            rule.onNode(hasSetTextAction()).apply { performTextClearance(); performTextInput(text) }
            click(str(R.string.action_save))
        }
        save("ftp://x")
        // The ftp address is refused, so the address pointAt set is still in place.
        assertEquals(server.url, SyncStore.current.serverUrl)
        save("https://127.0.0.1:9/")
        // The trailing slash is dropped when the address is saved.
        assertEquals("https://127.0.0.1:9", SyncStore.current.serverUrl)
        save("http://localhost:9")
        assertEquals("http://localhost:9", SyncStore.current.serverUrl)
        // A mistyped port is saved too; signing in then names the server as unreachable.
        save("http://127.0.0.1:99999")
        signIn()
        rule.waitForText(str(R.string.error_server))
    }
}
