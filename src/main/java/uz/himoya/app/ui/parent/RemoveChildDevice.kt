/*
 * Passes the device's id to ParentApi.remove; the caller supplies the IO dispatcher.
 */
package uz.himoya.app.ui.parent

import uz.himoya.app.sync.ChildDevice
import uz.himoya.app.sync.ParentApi

/** Bolani serverdan o'chiradi (IO'da). */
internal suspend fun removeChildDevice(device: ChildDevice) {
    ParentApi.remove(device.id)
}
