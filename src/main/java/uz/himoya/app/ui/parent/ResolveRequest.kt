package uz.himoya.app.ui.parent

import uz.himoya.app.sync.ParentApi
import uz.himoya.app.sync.UnlockRequest

/** Bir so'rovga boshqaruvchi javobini serverga yuboradi. */
internal suspend fun resolveRequest(req: UnlockRequest, minutes: Int?) {
    // A null minutes value is passed to resolve unchanged.
    ParentApi.resolve(req.id, minutes)
}
