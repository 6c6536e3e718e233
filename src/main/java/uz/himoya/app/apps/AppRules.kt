package uz.himoya.app.apps

import uz.himoya.app.policy.Policy

/**
 * Paket nomlariga asoslangan ilova qoidalari: qaysi ilova o'tkaziladi,
 * bloklanadi yoki PIN talab qiladi.
 */
object AppRules {

    /** Sozlamalar, ilova o'rnatuvchilar va vendor xavfsizlik markazlari. */
    val SETTINGS_PACKAGES = setOf(
        "com.android.settings",
        "com.google.android.packageinstaller",
        "com.android.packageinstaller",
        "com.samsung.android.packageinstaller",
        // Vendor xavfsizlik/tizim boshqaruvi ilovalari:
        "com.miui.securitycenter", // Xiaomi/MIUI
        "com.coloros.safecenter",  // OPPO
        "com.oplus.safecenter",    // OnePlus
        "com.huawei.systemmanager",// Huawei
    )

    /** App Store'lar — u yerdan yuklab o'rnatishni yopib turadi. */
    val STORE_PACKAGES = setOf(
        "com.android.vending",            // Google Play
        "com.sec.android.app.samsungapps",// Galaxy Store
        "com.xiaomi.market",              // Xiaomi GetApps
        "com.xiaomi.mipicks",             // Mi Picks
        "com.huawei.appmarket",           // Huawei AppGallery
        "com.heytap.market",              // OPPO/OnePlus do'koni
        "com.oppo.market",
        "com.aurora.store",               // Aurora Store
        "org.fdroid.fdroid",              // F-Droid klienti
    )

    /** Hech qachon TEGILMAYDIGAN — qo'ng'iroq/favqulodda/tizim ilovalari (prefiks). */
    private val NEVER_BLOCK_PREFIXES = listOf(
        "com.android.systemui",
        "com.android.phone",
        "com.android.dialer",
        "com.google.android.dialer",
        "com.android.emergency",
        "com.android.incallui",
    )

    /**
     * Paket uchun qaror. [ownPackage] — o'zimiz, hech qachon tegmaymiz.
     * [policy] bo'yicha: qulflangan Sozlamalar/Store uchun PIN, bloklangan ilovalar uchun blok.
     */
    fun decide(packageName: String?, ownPackage: String, policy: Policy): AppDecision {
        // Null, empty and our own package always pass.
        if (packageName.isNullOrEmpty() || packageName == ownPackage) return AppDecision.Allow
        // A prefix matches the package itself or a sub-package after a dot, so
        // "com.android.phone.x" matches but "com.android.phonebook" does not. This runs before
        // every policy rule, so these packages are never locked or blocked.
        if (NEVER_BLOCK_PREFIXES.any { packageName == it || packageName.startsWith("$it.") }) {
            return AppDecision.Allow
        }
        // While its lock flag is on, the PIN check wins over blockedApps. A Settings or store
        // package also in blockedApps gets the PIN screen, not Block.
        if (policy.lockSettings && packageName in SETTINGS_PACKAGES) {
            return AppDecision.NeedPin(LockTarget.SETTINGS)
        }
        if (policy.lockStore && packageName in STORE_PACKAGES) {
            return AppDecision.NeedPin(LockTarget.STORE)
        }
        // Reached only when no PIN lock applies to the package.
        if (packageName in policy.blockedApps) return AppDecision.Block
        return AppDecision.Allow
    }

    /**
     * Ilova ro'yxatida ko'rsatiladimi: o'zimiz, Sozlamalar, do'konlar va
     * tegilmaydigan tizim ilovalari chiqarilmaydi.
     */
    fun isListable(packageName: String, ownPackage: String): Boolean {
        if (packageName == ownPackage) return false
        // Settings and store packages are never listed; they fall under the lock flags in decide.
        if (packageName in SETTINGS_PACKAGES || packageName in STORE_PACKAGES) return false
        if (NEVER_BLOCK_PREFIXES.any { packageName == it || packageName.startsWith("$it.") }) {
            return false
        }
        return true
    }
}
