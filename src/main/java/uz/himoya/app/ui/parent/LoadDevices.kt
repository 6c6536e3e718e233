package uz.himoya.app.ui.parent

import uz.himoya.app.sync.DeviceList
import uz.himoya.app.sync.ParentApi

/** Serverdan bolalar/qurilmalar ro'yxatini oladi. */
internal suspend fun loadDevices(): DeviceList = ParentApi.devices()
