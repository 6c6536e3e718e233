package uz.himoya.app.sync

/** Qurilma kimniki: ota-onaniki yoki farzandniki. SyncStore nomi bo'yicha saqlaydi. */
enum class Role { PARENT, CHILD }
