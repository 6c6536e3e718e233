/*
 * Puts a PIN check in front of a locked Settings or store screen, chosen by the LockTarget name
 * passed in the intent. A correct PIN calls AppGuardState.unlock for that target and closes the
 * gate. Cancel and system back both go to the launcher instead of returning to the locked screen.
 */
package uz.himoya.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import uz.himoya.app.apps.AppGuardState
import uz.himoya.app.apps.LockTarget
import uz.himoya.app.guard.PinStore
import uz.himoya.app.ui.pin.PinMode
import uz.himoya.app.ui.pin.PinScreen
import uz.himoya.app.ui.theme.AppTheme

/**
 * Qulflangan Sozlamalar yoki do'kon ustidagi PIN-eshik. To'g'ri PIN shu maydonni besh daqiqaga
 * ochadi; bekor qilish bosh ekranga chiqaradi.
 */
class LockGateActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // intent() always writes target.name, so this lookup finds an entry; any other value makes
        // first throw.
        val target = LockTarget.entries.first { it.name == intent.getStringExtra(EXTRA_TARGET) }
        // Every target other than STORE gets the settings subtitle.
        val subtitle = if (target == LockTarget.STORE) R.string.gate_store_subtitle else R.string.gate_settings_subtitle
        setContent {
            AppTheme {
                // Routes system back to leave(), so pressing back cannot drop the user onto the
                // locked screen behind the gate.
                BackHandler(onBack = ::leave)
                PinScreen(
                    PinMode.VERIFY,
                    PinStore(this),
                    onSuccess = {
                        AppGuardState.unlock(target)
                        finish()
                    },
                    onCancel = ::leave,
                    verifySubtitle = subtitle,
                )
            }
        }
    }

    /** Qulflangan ilovaga qaytmaslik uchun — bosh ekranga. */
    private fun leave() {
        // The launcher is brought to the front before this gate finishes, so finishing reveals the
        // home screen rather than the locked app.
        startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    companion object {
        private const val EXTRA_TARGET = "target"

        fun intent(context: Context, target: LockTarget): Intent =
            Intent(context, LockGateActivity::class.java)
                .putExtra(EXTRA_TARGET, target.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
