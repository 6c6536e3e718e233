/*
 * Removes a child device on the IO dispatcher, then calls onRemoved; an IO or runtime failure only
 * closes the confirmation by clearing confirmRemove.
 */
package uz.himoya.app.ui.parent

import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uz.himoya.app.sync.ChildDevice

/** O'chirishni IO'da bajaradi; tarmoq xatosi — tasdiqlash oynasi shunchaki yopiladi. */
internal suspend fun confirmRemoveDevice(
    device: ChildDevice,
    confirmRemove: MutableState<Boolean>,
    onRemoved: () -> Unit,
) {
    try {
        withContext(Dispatchers.IO) { removeChildDevice(device) }
        onRemoved()
    } catch (e: IOException) {
        confirmRemove.value = false
    } catch (e: CancellationException) {
        // This catch must come before the RuntimeException catch, since CancellationException is a
        // RuntimeException.
        throw e
    } catch (e: RuntimeException) {
        confirmRemove.value = false
    }
}
