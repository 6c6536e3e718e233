package uz.himoya.app.ui.parent

import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uz.himoya.app.sync.UnlockRequest

/**
 * Javobni serverga yuboradi (IO'da — tarmoq asosiy oqimni bloklamasin). Agar yuborib
 * bo'lmasa — so'rov javob berilganlar to'plamidan chiqariladi.
 */
internal suspend fun answerUnlockRequest(
    req: UnlockRequest,
    minutes: Int?,
    answered: MutableState<Set<String>>,
) {
    try {
        withContext(Dispatchers.IO) { resolveRequest(req, minutes) }
    } catch (e: IOException) {
        // A failed answer drops the id, so the request shows again; cancellation propagates and
        // leaves it in answered.
        answered.value = answered.value - req.id
    } catch (e: CancellationException) {
        throw e
    } catch (e: RuntimeException) {
        answered.value = answered.value - req.id
    }
}
