package uz.himoya.app.guard

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings

/**
 * Tizimning "Shaxsiy DNS" sozlamasini o'qish. Bu yerda faqat *ko'rish* mumkin — sozlamani
 * o'zgartirmaydi.
 */
object PrivateDnsCheck {
    /**
     * Joriy shaxsiy DNS provayderi nomi, yoki null —
     * agar Shaxsiy DNS o'chirilgan/avto holatda bo'lsa yoki aniqlashning imkoni bo'lmasa.
     */
    fun customProvider(context: Context): String? {
        // privateDnsServerName and the private DNS settings exist only from Android 9 (API 28).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null

        try {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            for (network in cm.allNetworks) {
                val lp = cm.getLinkProperties(network) ?: continue
                // This is non-null only in strict mode with a hostname; the off and automatic
                // modes give null.
                val specifier = lp.privateDnsServerName
                if (!specifier.isNullOrBlank()) return specifier
            }
        } catch (_: Exception) {
            // Xato bo'lsa tashlamaymiz, keyingi yo'lga o'tamiz.
        }

        return try {
            val resolver = context.contentResolver
            // The fallback reads the global settings and uses the specifier only when the mode is
            // "hostname".
            val mode = Settings.Global.getString(resolver, "private_dns_mode")
            if (mode == "hostname") {
                Settings.Global.getString(resolver, "private_dns_specifier")?.takeIf { it.isNotBlank() }
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }
}
