package uz.himoya.app.ui.theme

import androidx.compose.ui.graphics.Color

/** App color palette. */
object AppColors {
    val Bg = Color(0xFFFAF9F6)          // warm off-white
    val Surface = Color(0xFFFFFFFF)
    val Text = Color(0xFF18181B)        // soft near-black
    val TextMuted = Color(0xFF71717A)
    val Border = Color(0xFFE4E4E7)

    /**
     * Status colors. Danger doubles as the theme's error color, and Accent as its primary.
     */
    val Safe = Color(0xFF059669)        // green
    val Warn = Color(0xFFD97706)        // amber
    val Danger = Color(0xFFDC2626)      // red
    val Accent = Color(0xFF0F766E)      // teal

}
