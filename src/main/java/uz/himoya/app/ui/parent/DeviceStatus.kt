package uz.himoya.app.ui.parent

import androidx.compose.ui.graphics.Color

/**
 * Pairs a status label with its display color, visible only in this file.
 */
private class DeviceStatus(
    val text: String,
    val color: Color,
)
