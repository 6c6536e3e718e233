/*
 * Shows the block screen for a site, app or bedtime block, reading the domain, reason and detail
 * back from the extras that intent() writes. The reason travels as the enum name and is matched
 * back to a BlockReason entry on arrival, while a missing domain or detail becomes an empty
 * string.
 */
package uz.himoya.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import uz.himoya.app.sync.SyncStore
import uz.himoya.app.ui.block.BlockScreen
import uz.himoya.app.ui.theme.AppTheme
import uz.himoya.app.vpn.BlockReason

/** Bloklangan sayt, ilova yoki uyqu vaqti ekrani. Xizmatlar va bildirishnomalar ochadi. */
class BlockActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        SyncStore.init(this)
        val domain = intent.getStringExtra(EXTRA_DOMAIN).orEmpty()
        // intent() always stores reason.name, so this lookup finds an entry; an absent or unknown
        // name makes first throw NoSuchElementException.
        val reason = BlockReason.entries.first { it.name == intent.getStringExtra(EXTRA_REASON) }
        val detail = intent.getStringExtra(EXTRA_DETAIL).orEmpty()
        // Ruxsat faqat bog'langan bola qurilmasidan va sayt uchun so'raladi (ilova uchun emas).
        val canRequest = SyncStore.current.deviceToken != null && reason != BlockReason.APP
        setContent {
            AppTheme {
                BlockScreen(reason, domain, detail, canRequest, onClose = ::finish)
            }
        }
    }

    companion object {
        /**
         * The three keys are private, so intent() is the only way to build extras this activity
         * can read.
         */
        private const val EXTRA_DOMAIN = "domain"
        private const val EXTRA_REASON = "reason"
        private const val EXTRA_DETAIL = "detail"

        /** Xizmatdan ham ochiladi, shuning uchun yangi vazifada. */
        fun intent(context: Context, domain: String, reason: BlockReason, detail: String = ""): Intent =
            Intent(context, BlockActivity::class.java)
                .putExtra(EXTRA_DOMAIN, domain)
                .putExtra(EXTRA_REASON, reason.name)
                .putExtra(EXTRA_DETAIL, detail)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
