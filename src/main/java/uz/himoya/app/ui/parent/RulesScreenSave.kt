package uz.himoya.app.ui.parent

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uz.himoya.app.policy.Policy
import uz.himoya.app.sync.ChildDevice

/**
 * Push the edited rules to the child, off the main thread. A failed write is
 * not reported to the screen.
 */
internal suspend fun saveRule(device: ChildDevice, next: Policy) {
    // Only IOException is swallowed. Cancellation and any other exception still propagate to the
    // caller.
    try {
        withContext(Dispatchers.IO) {
            setDevicePolicy(device, next)
        }
    } catch (e: IOException) {
        // A failed push is ignored.
    }
}
