package uz.himoya.app.ui.pin

/** Whether the screen creates a new PIN or verifies the one already set. */
enum class PinMode { CREATE, VERIFY }
