/*
 * Builds the app's light Material 3 theme from the AppColors palette and from Material's default
 * type scale, and hands both to MaterialTheme through AppTheme.
 */
package uz.himoya.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Color slots not set here keep lightColorScheme's defaults; error takes the Danger red and
 * outline the Border gray.
 */
private val Scheme = lightColorScheme(
    primary = AppColors.Accent,
    onPrimary = Color.White,
    background = AppColors.Bg,
    onBackground = AppColors.Text,
    surface = AppColors.Surface,
    onSurface = AppColors.Text,
    error = AppColors.Danger,
    outline = AppColors.Border,
)

/**
 * Only five styles are overridden below; every other text style stays at Material's default.
 */
private val Base = Typography()

// Material's default typography with enlarged text sizes.
private val AppTypography = Base.copy(
    headlineLarge = Base.headlineLarge.copy(fontSize = 38.sp, fontWeight = FontWeight.Bold, lineHeight = 46.sp),
    titleLarge = Base.titleLarge.copy(fontSize = 26.sp, fontWeight = FontWeight.SemiBold, lineHeight = 32.sp),
    bodyLarge = Base.bodyLarge.copy(fontSize = 20.sp, lineHeight = 28.sp),
    bodyMedium = Base.bodyMedium.copy(fontSize = 17.sp, lineHeight = 24.sp),
    labelLarge = Base.labelLarge.copy(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp),
)

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Only composables inside this wrapper get these colors and sizes; anything outside AppTheme
    // falls back to Material's defaults.
    MaterialTheme(
        colorScheme = Scheme,
        typography = AppTypography,
        content = content,
    )
}
