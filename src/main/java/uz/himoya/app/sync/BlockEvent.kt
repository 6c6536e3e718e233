package uz.himoya.app.sync

/** Bloklangan sayt haqidagi yozuv. */
class BlockEvent(val domain: String, val reason: String, val atUtcMs: Long)
