package uz.himoya.app.ui.block

/**
 * Steps of the request flow shown on [BlockScreen].
 */
enum class RequestStep { IDLE, WRITING, SENDING, WAITING, APPROVED, DENIED, FAILED }
