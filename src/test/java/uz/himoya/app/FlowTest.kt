package uz.himoya.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uz.himoya.app.guard.AppLock
import uz.himoya.app.guard.PinStore
import uz.himoya.app.sync.Role
import uz.himoya.app.sync.SyncStore
import uz.himoya.stubs.GoogleSignInStandIn
import uz.himoya.stubs.SyncServer

/** MainActivity's whole flow, against the stub server and the sign-in stand-in. */
@RunWith(RobolectricTestRunner::class)
class FlowTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server = SyncServer()

    @Before fun setUp() {
        resetApp()
        GoogleSignInStandIn.install(app)
        GoogleSignInStandIn.error = null
        pointAt(server)
    }

    @After fun tearDown() { closeScreens(); server.close() }

    private fun click(text: String) = rule.waitForText(text).performClick()

    private fun enterPin(pin: String) {
        pin.forEach { rule.onNodeWithText(it.toString()).performClick() }
        click(str(R.string.action_continue))
    }

    @Test
    fun parentSignsInMakesPinLinksAndIsLockedAgainOnStop() {
        GoogleSignInStandIn.account = "parent@example.com"
        val scenario = open(MainActivity::class.java)
        click(str(R.string.signin_action))

        rule.waitForText(str(R.string.pin_create_title))
        enterPin("1234")
        rule.waitForText(str(R.string.pin_repeat_title))
        enterPin("4321")
        // A repeat that does not match shows the mismatch text and returns to creation; entering
        // 1234 twice then sets the PIN.
        rule.waitForText(str(R.string.pin_mismatch))
        rule.waitForText(str(R.string.pin_create_title))
        enterPin("1234")
        enterPin("1234")

        click(str(R.string.role_parent))
        rule.waitForText(str(R.string.parent_title))
        assertEquals(Role.PARENT, SyncStore.current.role)
        // Choosing parent leaves a parent token and the signed-in account in SyncStore.
        assertNotNull(SyncStore.current.parentToken)
        assertEquals("parent@example.com", SyncStore.current.accountEmail)

        // CREATED and then RESUMED stand in for leaving the app and coming back, after which the
        // PIN check appears.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForText(str(R.string.pin_verify_title))
        enterPin("1234")
        rule.waitForText(str(R.string.parent_title))
    }

    /** A signed-in child with a PIN, unlocked, at the role choice. */
    private fun childAtRoleChoice(): ActivityScenario<MainActivity> {
        // A PIN set beforehand and AppLock.unlocked let the flow go from sign-in straight to the
        // role choice.
        PinStore(app).setPin("1234")
        AppLock.unlocked = true
        GoogleSignInStandIn.account = "kid@example.com"
        val scenario = open(MainActivity::class.java)
        click(str(R.string.signin_action))
        click(str(R.string.role_child))
        return scenario
    }

    @Test
    fun childWaitsUntilInvitedThenLinksOnRetry() {
        childAtRoleChoice()
        // Before any invite, the child sees the wait screen naming its own account.
        rule.waitForText(str(R.string.link_wait_title))
        rule.waitForText(str(R.string.link_wait_text, "kid@example.com"))

        // The invite uses a fresh parent token on the same server.
        invite(server.parentToken(), "Aziz", "kid@example.com")
        click(str(R.string.link_retry))
        // After the retry the home screen shows protection off, and SyncStore holds the device
        // token and the name the parent gave.
        rule.waitForText(str(R.string.status_off_title))
        assertNotNull(SyncStore.current.deviceToken)
        assertEquals("Aziz", SyncStore.current.childName)
    }

    @Test
    fun backFromTheLinkScreenClearsTheRole() {
        childAtRoleChoice()
        click(str(R.string.child_register_back))
        rule.waitForText(str(R.string.role_title))
        // Going back also clears the stored role.
        assertNull(SyncStore.current.role)
    }
}
