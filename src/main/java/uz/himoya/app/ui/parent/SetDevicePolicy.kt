/*
 * Passes the device's id and the new policy to ParentApi.setPolicy; any failure propagates to the
 * caller.
 */
package uz.himoya.app.ui.parent

import uz.himoya.app.policy.Policy
import uz.himoya.app.sync.ChildDevice
import uz.himoya.app.sync.ParentApi

/** Bir qurilmaning siyosatini serverga yuboradi. */
internal suspend fun setDevicePolicy(device: ChildDevice, next: Policy) {
    ParentApi.setPolicy(device.id, next)
}
