package uz.himoya.app.ui.parent

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uz.himoya.app.R

/** "Taklif yuborish" bosilganda — IO'da serverga yuboradi; xato bo'lsa xabar ko'rsatadi. */
internal suspend fun submitAddChild(
    context: Context,
    name: MutableState<String>,
    email: MutableState<String>,
    done: MutableState<Boolean>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        // Taklif IO'da yuboriladi, UI qotmasin.
        withContext(Dispatchers.IO) { inviteChild(name, email) }
        // Set only when the invite call returns without throwing.
        done.value = true
    } catch (e: IOException) {
        // Istisnoda xabar bo'lmasa — resursdagi matn.
        error.value = e.message ?: context.getString(R.string.error_server)
    } catch (e: CancellationException) {
        // The screen left while the invite was in flight: no error to show.
        throw e
    } catch (e: RuntimeException) {
        // Other runtime failures show only the generic server text, never their own message.
        error.value = context.getString(R.string.error_server)
    }
    // Reached after success or either caught error, so saving is cleared on all those paths.
    saving.value = false
}
