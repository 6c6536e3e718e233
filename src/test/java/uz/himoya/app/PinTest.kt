/*
 * Checks the app PIN in MainActivity and the lock arithmetic in PinHasher and PinStore. On the
 * create screen, Continue is enabled only at four digits. On the verify screen, five wrong entries
 * count down and then start a 30 s lock, which runs out on Robolectric's clock. The lock table and
 * the stored wrong count are also checked directly. Setup resets the app and stores an account
 * email and user token in SyncStore before each test.
 */
package uz.himoya.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uz.himoya.app.guard.PinHasher
import uz.himoya.app.guard.PinResult
import uz.himoya.app.guard.PinStore
import uz.himoya.app.sync.SyncStore

/** The app PIN — creation needs 4 digits, wrong count, lock countdown, lock rules. */
@RunWith(RobolectricTestRunner::class)
class PinTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = closeScreens()

    @Before fun setUp() {
        resetApp()
        SyncStore.init(app)
        SyncStore.update { it.copy(accountEmail = "parent@example.com", userToken = "u") }
    }

    private fun key(k: String) = rule.onNodeWithText(k)
    private fun continueButton() = rule.onNodeWithText(str(R.string.action_continue))
    private fun enter(pin: String) {
        // Each digit is pressed through its on-screen key, matched by its text.
        pin.forEach { key(it.toString()).performClick() }
        continueButton().performClick()
    }

    @Test
    fun continueNeedsFourDigits() {
        open(MainActivity::class.java)
        rule.waitForText(str(R.string.pin_create_title))
        "123".forEach { key(it.toString()).performClick() }
        continueButton().assertIsNotEnabled()
        key("4").performClick()
        continueButton().assertIsEnabled()
    }

    /** PinStore and PinScreen read System.currentTimeMillis: instrumented, they read Robolectric's clock. */
    @Test
    @Config(instrumentedPackages = ["uz.himoya.app.guard", "uz.himoya.app.ui.pin"])
    fun wrongPinsCountDownThenLockUntilTheLockPasses() {
        PinStore(app).setPin("1234")
        open(MainActivity::class.java)
        rule.waitForText(str(R.string.pin_verify_title))
        // The first wrong PIN shows 4 tries left and the fourth shows 1; the fifth wrong PIN
        // starts the lock.
        for (left in 4 downTo 1) {
            enter("0000")
            rule.waitForText(str(R.string.pin_wrong, left))
        }
        enter("0000")
        rule.waitForText(str(R.string.pin_locked, 30))
        key("1").assertIsNotEnabled()
        // 29 s on the test clock leaves 1 s of the lock, and the keys stay disabled.
        idleFor(29_000)
        rule.waitForText(str(R.string.pin_locked, 1))
        key("1").assertIsNotEnabled()
        idleFor(1_000)
        // The keys come back on a later frame, so this polls instead of asserting once.
        rule.waitUntil(10_000) { runCatching { key("1").assertIsEnabled() }.isSuccess }
        enter("1234")
        rule.waitForText(str(R.string.role_title))
    }

    @Test
    fun lockRules() {
        assertEquals(
            listOf(0L, 0L, 30_000L, 0L, 60_000L, 900_000L, 900_000L),
            listOf(0, 4, 5, 6, 10, 30, Int.MAX_VALUE / 5 * 5).map(PinHasher::lockDurationMs),
        )
        // The count survives across PinStore instances. After two failures, the third reports 2
        // tries left. The correct PIN resets the count, so the next failure in a fresh store shows
        // 4 again.
        PinStore(app).apply { setPin("1234"); verify("0000"); verify("0000") }
        val store = PinStore(app)
        assertEquals(PinResult.Wrong(2), store.verify("0000"))
        assertEquals(PinResult.Ok, store.verify("1234"))
        assertEquals(PinResult.Wrong(4), PinStore(app).verify("0000"))
    }
}
