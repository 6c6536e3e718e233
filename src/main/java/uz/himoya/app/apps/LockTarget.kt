package uz.himoya.app.apps

/** Ota-ona PIN-tasdiq bilan himoyalanadigan maydonlar. */
enum class LockTarget { SETTINGS, STORE }
