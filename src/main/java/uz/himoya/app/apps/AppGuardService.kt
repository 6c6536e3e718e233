package uz.himoya.app.apps

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import uz.himoya.app.BlockActivity
import uz.himoya.app.LockGateActivity
import uz.himoya.app.policy.PolicyRepo
import uz.himoya.app.vpn.BlockReason

/**
 * Ko'rinish asosida ilovalarni bloklash/PIN bilan qulflash xizmati.
 *
 * Faol oyna o'zgarganda xabar keladi — shu paketga muvofiq ekranni
 * (bloklash yoki PIN-eshik) ustiga chiqaramiz. Faqat qaysi ilova oynasi
 * ekranga chiqqanini biladi; paket nomi shu qurilmada taqqoslanadi.
 */
class AppGuardService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        // PolicyRepo is initialised here, before events read PolicyRepo.current.
        PolicyRepo.init(this)
    }

    /** Ayni shu (xizmat ochgan) ekranga qaytib ushlanib qolmaslik uchun. */
    private var lastLaunchAt = 0L
    private var lastPackage = ""

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Only window-state changes are acted on. Events with no package name are ignored.
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        try {
            // Our own package is passed as ownPackage, so the block and PIN screens this service
            // opens are always allowed and never retrigger it.
            when (val decision = AppRules.decide(pkg, packageName, PolicyRepo.current)) {
                AppDecision.Allow -> Unit
                AppDecision.Block -> launchOnce(pkg) {
                    BlockActivity.intent(this, AppCatalog.label(this, pkg), BlockReason.APP)
                }
                is AppDecision.NeedPin -> {
                    val target = decision.target
                    // A target unlocked within its five-minute window passes with no PIN screen.
                    if (!AppGuardState.isUnlocked(target)) {
                        launchOnce(pkg) { LockGateActivity.intent(this, target) }
                    }
                }
            }
        } catch (e: RuntimeException) {
            // Xatoda o'tkazib yubor.
            Log.w(TAG, "Ilova qoidasini qo'llab bo'lmadi", e)
        }
    }

    /** Bir xil ilovaga qayta-qayta ekran chiqarib yubormaslik (debounce). */
    private fun launchOnce(pkg: String, intent: () -> Intent) {
        val now = SystemClock.elapsedRealtime()
        // A repeat launch for the same package within 700 ms is dropped, while a different package
        // always launches. elapsedRealtime keeps wall-clock changes from affecting this.
        if (pkg == lastPackage && now - lastLaunchAt < DEBOUNCE_MS) return
        lastPackage = pkg
        lastLaunchAt = now
        startActivity(intent())
    }

    override fun onInterrupt() = Unit

    private companion object {
        const val TAG = "AppGuardService"
        const val DEBOUNCE_MS = 700L
    }
}
