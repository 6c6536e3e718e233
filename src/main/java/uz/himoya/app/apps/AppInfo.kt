package uz.himoya.app.apps

/** Foydalanuvchi ilova ro'yxatida ko'radigan qurilma ilovasi. */
data class AppInfo(
    val packageName: String,
    val label: String,
)
