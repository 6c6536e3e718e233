package uz.himoya.app.vpn

/** Protection state shown to the UI. */

enum class ProtectionStatus { OFF, STARTING, ON }
