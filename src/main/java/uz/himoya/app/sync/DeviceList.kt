package uz.himoya.app.sync

/** Ota-onaning bolalari: bog'langan qurilmalar, hali kirmagan takliflar va server vaqti. */
data class DeviceList(
    val devices: List<ChildDevice>,
    val invites: List<Invite>,
    /** Qurilma yoshlari telefon soati emas, shu vaqt bo'yicha o'lchanadi. */
    val serverTime: Long,
)
