/*
 * Drives AppGuardService by hand under Robolectric. setUp installs a labelled fake package,
 * creates the service and runs its onServiceConnected, then sets a policy that blocks the game and
 * a system package and locks Settings. Each test brings a window to the front through front(),
 * reads the activity the service started, opens it and checks the screen through the Compose rule.
 * The PIN gate writes the unlock into AppGuardState and the service reads it there, so the lock
 * test moves the clock forward to check when the unlock runs out.
 */
package uz.himoya.app

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.accessibility.AccessibilityEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uz.himoya.app.apps.AppGuardService
import uz.himoya.app.apps.AppGuardState
import uz.himoya.app.apps.LockTarget
import uz.himoya.app.guard.PinStore
import uz.himoya.app.policy.PolicyRepo

/** AppGuardService opens BlockActivity for a blocked app and the PIN gate for locked Settings. */
@RunWith(RobolectricTestRunner::class)
class AppGuardTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * lateinit because the service can only be built after resetApp and the package install have
     * run in setUp.
     */
    private lateinit var service: AppGuardService

    @After fun tearDown() = closeScreens()

    @Before fun setUp() {
        resetApp()
        PinStore(app).setPin("2468")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.game"
            applicationInfo = ApplicationInfo().apply { packageName = "com.game"; nonLocalizedLabel = "Super Game" }
        })
        service = Robolectric.buildService(AppGuardService::class.java).create().get()
        // The method is not public, so it is called through reflection with isAccessible set,
        // which runs the service's connect-time setup as the system would.
        AppGuardService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        PolicyRepo.update { it.copy(blockedApps = setOf("com.game", "com.android.systemui"), lockSettings = true) }
    }

    /** The window of [pkg] comes to the front; the activity the guard opens, if any. */
    private fun front(pkg: String): Intent? {
        idleFor(1_000)
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
        // nextStartedActivity is null when the guard started nothing, which the system-app case
        // and the still-unlocked case assert.
        return shadowOf(app).nextStartedActivity
    }

    private fun enterPin(pin: String) {
        // Each digit is tapped on the on-screen keypad, found by its text.
        pin.forEach { rule.onNodeWithText(it.toString()).performClick() }
        rule.onNodeWithText(str(R.string.action_continue)).performClick()
    }

    @Test
    fun blockedAppIsCoveredAndSystemAppsAreNeverTouched() {
        val block = front("com.game")!!
        assertEquals(BlockActivity::class.java.name, block.component!!.className)
        open<BlockActivity>(block).use {
            rule.waitForText(str(R.string.block_app_title))
            rule.waitForText("Super Game")
            rule.waitForText(str(R.string.block_reason_app))
        }
        // com.android.systemui is listed in blockedApps, yet no screen opens for it.
        assertNull(front("com.android.systemui"))
    }

    @Test
    fun lockedSettingsNeedTheParentPinAndStayOpenFiveMinutes() {
        val gate = front("com.android.settings")!!
        assertEquals(LockGateActivity::class.java.name, gate.component!!.className)
        val scenario = open<LockGateActivity>(gate)
        rule.waitForText(str(R.string.gate_settings_subtitle))
        enterPin("1111")
        // A wrong PIN shows the wrong-PIN text with 4 as its argument and leaves Settings locked.
        rule.waitForText(str(R.string.pin_wrong, 4))
        assertFalse(AppGuardState.isUnlocked(LockTarget.SETTINGS))
        enterPin("2468")
        waitFor { AppGuardState.isUnlocked(LockTarget.SETTINGS) }
        // The correct PIN finishes the gate activity.
        scenario.onActivity { assertTrue(it.isFinishing) }

        // While the unlock holds, bringing Settings to the front starts nothing.
        assertNull(front("com.android.settings"))
        // 300 000 ms is five minutes; once they pass, the next Settings window opens the gate
        // again.
        idleFor(300_000)
        assertEquals(LockGateActivity::class.java.name, front("com.android.settings")!!.component!!.className)
    }
}
