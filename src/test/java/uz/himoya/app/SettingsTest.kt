/*
 * Opens settings from the child home screen and drives each control. It checks that edits land in
 * PolicyRepo, that a refresh intent goes to the VPN only while protection is on, and that the
 * stored policy survives a reload. A launcher activity named Game is added to the package manager
 * so the app list has an entry. The reload clears PolicyRepo's private prefs and flow by
 * reflection and calls init again, so the second comparison can only pass from what was persisted.
 */
package uz.himoya.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.MutableStateFlow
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
import uz.himoya.app.policy.Policy
import uz.himoya.app.policy.PolicyRepo
import uz.himoya.app.vpn.ProtectionStatus
import uz.himoya.app.vpn.VpnState
import uz.himoya.stubs.SyncServer

/** The child's settings, opened from the home screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server = SyncServer()

    @Before fun setUp() = resetApp()
    @After fun tearDown() { closeScreens(); server.close() }

    /**
     * Scrolls first because lower controls may be off screen, then waits for idle so the change is
     * applied before the next step.
     */
    private fun toggle(i: Int) { rule.onAllNodes(isToggleable())[i].performScrollTo().performClick(); rule.waitForIdle() }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * List 0 is the blacklist and list 1 the whitelist. The same index picks which Add button is
     * tapped.
     */
    private fun addDomain(list: Int, text: String) {
        rule.onAllNodes(hasSetTextAction())[list].performScrollTo().performTextInput(text)
        rule.tap(str(R.string.action_add), list)
    }

    @Test
    fun settingsAreStoredSurviveAReloadAndRefreshTheVpnWhenOn() {
        val game = ComponentName("com.example.game", "com.example.game.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(game).nonLocalizedLabel = "Game"
        shadowOf(app.packageManager).addIntentFilterForActivity(game, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val activity = launchChildHome(server)
        rule.tap("⚙")
        rule.waitForText(str(R.string.settings_title))

        toggle(0) // bedtime on, protection off: stored, no refresh
        assertNull(shadowOf(app).nextStartedService)
        VpnState.setStatus(ProtectionStatus.ON)
        // Each tap moves the time by 30 minutes.
        repeat(4) { rule.tap("+", 0) } // 22:00 -> 00:00
        rule.tap("−", 1) // 07:00 -> 06:30
        // Only this edit, made after protection is ON, sends a refresh intent.
        assertEquals("uz.himoya.app.action.REFRESH", shadowOf(app).nextStartedService.action)
        rule.waitForText("00:00"); rule.waitForText("06:30")
        toggle(1) // gambling off

        // An IP literal is rejected and the invalid-domain message shows. Clearing the field hides
        // it again.
        addDomain(0, "1.2.3.4")
        rule.waitForText(str(R.string.settings_domain_invalid))
        rule.onAllNodes(hasSetTextAction())[0].performTextClearance()
        assertFalse(shown(str(R.string.settings_domain_invalid)))
        addDomain(1, "games.com")
        addDomain(0, "HTTPS://www.Example.com:8080/path")
        addDomain(1, "example.com") // moves it from the blacklist
        rule.tap(str(R.string.action_remove), 0) // removes example.com (sorted first)
        toggle(2); toggle(3) // Settings and Store locks
        rule.waitForText("Game")
        toggle(4) // the launcher app

        // Bedtime runs from 0 (00:00) to 390 (06:30). The blacklist is empty because example.com
        // moved to the whitelist and was then removed.
        val expected = Policy(
            bedtimeEnabled = true, bedtimeStart = 0, bedtimeEnd = 390, blockGambling = false,
            whitelist = setOf("games.com"), blockedApps = setOf("com.example.game"),
            lockSettings = true, lockStore = true,
        )
        assertEquals(expected, PolicyRepo.current)
        fun field(name: String) = PolicyRepo.javaClass.getDeclaredField(name).apply { isAccessible = true }
        // Clearing prefs and resetting the flow to a default Policy forces init to reload from
        // storage.
        field("prefs").set(PolicyRepo, null)
        @Suppress("UNCHECKED_CAST") (field("_policy").get(PolicyRepo) as MutableStateFlow<Policy>).value = Policy()
        PolicyRepo.init(app)
        assertEquals(expected, PolicyRepo.current)

        rule.tap(str(R.string.apps_permission_action))
        // The permission button opens the system accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
