/*
 * Tests the child's home screen. launchChildHome writes a linked child straight into SyncStore and
 * sets a PIN and the unlocked flag, so MainActivity opens on home with no sign-in. tap scrolls a
 * node into view when it lies inside a scrollable container, then clicks it. The tests set
 * VpnState directly (counters, status and system VPN settings) and read the intents the screen
 * starts: the notification permission request, the VPN consent, settings screens, and the service
 * start and stop.
 */
package uz.himoya.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uz.himoya.app.guard.AppLock
import uz.himoya.app.guard.PinStore
import uz.himoya.app.sync.Role
import uz.himoya.app.vpn.GuardVpnService
import uz.himoya.app.vpn.ProtectionStatus
import uz.himoya.app.vpn.SystemVpnSettings
import uz.himoya.app.vpn.VpnState
import uz.himoya.stubs.SyncServer

/** MainActivity for a linked, unlocked child: the home screen; returns the activity. */
fun launchChildHome(server: SyncServer): MainActivity {
    // The child's link is written into SyncStore, so no sign-in or linking request runs before
    // home opens.
    pointAt(server) { it.copy(role = Role.CHILD, deviceToken = "d-1", childName = "Aziz", accountEmail = "kid@example.com", userToken = "u-1") }
    PinStore(app).setPin("1234")
    AppLock.unlocked = true
    // lateinit so that the onActivity lambda can assign it.
    lateinit var activity: MainActivity
    open(MainActivity::class.java).onActivity { activity = it }
    return activity
}

/** Taps the [index]th node showing [text], scrolled into view. */
fun ComposeTestRule.tap(text: String, index: Int = 0) {
    waitForText(text)
    // index chooses among nodes with the same text, such as the two Open settings buttons.
    val node = onAllNodesWithText(text)[index]
    // performScrollTo needs a scrollable ancestor, so it is called only when one exists.
    if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
    node.performClick()
    // waitForIdle lets the click's effects settle before the next assertion.
    waitForIdle()
}

/** The child's home screen. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server = SyncServer()

    @Before fun setUp() = resetApp()
    @After fun tearDown() { closeScreens(); server.close() }

    private fun click(text: String, index: Int = 0) = rule.tap(text, index)
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * DEPRECATION is suppressed for the deprecated activity calls this test makes directly.
     */
    @Suppress("DEPRECATION")
    @Test
    fun turnOnAsksNotificationsThenVpnConsentThenStartsTheService() {
        val activity = launchChildHome(server)
        val shadow = shadowOf(activity)
        rule.waitForText(str(R.string.status_off_title))

        // a denied notification permission still leads to the consent; refused consent starts nothing
        click(str(R.string.action_turn_on))
        val asked = shadow.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // The request is answered as denied by calling the activity's result callback by hand.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // Even after the denial, the next activity started for a result is the VPN consent.
        val consent = shadow.nextStartedActivityForResult.intent
        shadow.receiveResult(consent, Activity.RESULT_CANCELED, null)
        // Refused consent leaves no service started.
        assertNull(shadowOf(app).nextStartedService)

        // With the permission granted, turn on goes straight to the consent, and RESULT_OK starts
        // the service.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click(str(R.string.action_turn_on))
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        val started = shadowOf(app).nextStartedService
        assertEquals(GuardVpnService::class.java.name, started.component!!.className)
        // The start intent carries no action; turning off uses the STOP action checked at the end.
        assertNull(started.action)
    }

    @Test
    fun onScreenShowsCountersAndCardsAndOpensSettings() {
        // Private DNS in hostname mode with a host set makes home show a card naming that host.
        Settings.Global.putString(app.contentResolver, "private_dns_mode", "hostname")
        Settings.Global.putString(app.contentResolver, "private_dns_specifier", "dns.adguard.com")
        val activity = launchChildHome(server)
        rule.waitForText(str(R.string.private_dns_title))
        rule.waitForText(str(R.string.private_dns_text, "dns.adguard.com"))
        // Two requests and one block are counted, yet neither the counters nor the always-on card
        // shows while the status is not ON.
        VpnState.countRequest(); VpnState.countRequest(); VpnState.countBlocked()
        val counters = str(R.string.request_counters, 2L, 1L)
        assertFalse(shown(counters) || shown(str(R.string.always_on_title)))

        VpnState.setStatus(ProtectionStatus.ON)
        rule.waitForText(counters)
        // Of the two Open settings buttons, the second opens VPN settings and the first opens
        // wireless settings.
        click(str(R.string.action_open_settings), 1)
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        click(str(R.string.action_open_settings), 0)
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Always-on without lockdown shows the active text and hides the always-on prompt; with
        // lockdown on, the lockdown card takes the place of the active text.
        VpnState.setSystemSettings(SystemVpnSettings(alwaysOn = true, lockdown = false))
        rule.waitForText(str(R.string.always_on_active))
        assertFalse(shown(str(R.string.always_on_title)))
        VpnState.setSystemSettings(SystemVpnSettings(alwaysOn = true, lockdown = true))
        rule.waitForText(str(R.string.lockdown_title))
        assertFalse(shown(str(R.string.always_on_active)))

        click(str(R.string.action_turn_off))
        // Turn off sends the service an intent with the STOP action.
        assertEquals("uz.himoya.app.action.STOP", shadowOf(app).nextStartedService.action)
    }
}
