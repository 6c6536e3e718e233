package uz.himoya.app.ui.parent

import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uz.himoya.app.policy.Policy
import uz.himoya.app.sync.ChildDevice

/**
 * Push the edited rules to the child, off the main thread. False when the
 * write failed, so the screen can say so.
 */
internal suspend fun saveRule(device: ChildDevice, next: Policy): Boolean {
    // Cancellation still propagates to the caller.
    try {
        withContext(Dispatchers.IO) {
            setDevicePolicy(device, next)
        }
    } catch (e: IOException) {
        return false
    } catch (e: CancellationException) {
        throw e
    } catch (e: RuntimeException) {
        return false
    }
    return true
}
