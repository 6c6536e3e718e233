/*
 * Collects launchable apps for a selectable list and resolves display labels. load queries
 * launcher activities and keeps only the packages that AppRules.isListable accepts. It then
 * dedupes by package, so an app with several launcher activities appears once, and sorts
 * case-insensitively by label. Any exception yields an empty list.
 */
package uz.himoya.app.apps

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/** Qurilmadagi o'rnatilgan ilovalarni (ro'yxatga olinadiganlarini) yig'adi. */
object AppCatalog {

    /** Ishga tushiriladigan ilovalarni nomi bo'yicha saralab qaytaradi (xatoda bo'sh ro'yxat). */
    fun load(context: Context): List<AppInfo> {
        val pm = context.packageManager
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return try {
            pm.queryIntentActivities(launch, 0)
                .mapNotNull { ri ->
                    val pkg = ri.activityInfo?.packageName ?: return@mapNotNull null
                    if (!AppRules.isListable(pkg, context.packageName)) return@mapNotNull null
                    // A blank label becomes null, so the package name is shown instead.
                    val label = ri.loadLabel(pm).toString().ifBlank { null } ?: pkg
                    AppInfo(pkg, label)
                }
                .distinctBy { it.packageName }
                .sortedBy { it.label.lowercase() }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Ilova nomi (topilmasa paket nomining o'zi). */
    fun label(context: Context, packageName: String): String = try {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    } catch (_: PackageManager.NameNotFoundException) {
        // A package that isn't installed is labelled with its own package name.
        packageName
    }
}
