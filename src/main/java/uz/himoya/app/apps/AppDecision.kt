package uz.himoya.app.apps

/** Skanerlangan ilova paketiga nima qilish kerakligi. */
sealed interface AppDecision {
    /** O'tkazib yubor. */
    data object Allow : AppDecision
    /** Bloklash ekranini ko'rsat. */
    data object Block : AppDecision
    /** PIN-eshikni ko'rsat. */
    data class NeedPin(val target: LockTarget) : AppDecision
}
