/*
 * Derives every theme color from two mode flags. The background, surface, softSurface and
 * menuSurface getters check blackMode before darkMode, so blackMode wins there. Every other
 * derived color looks only at darkMode. With blackMode set alone, the backgrounds turn black while
 * ink, muted and border keep their light-mode values. As a data class, two palettes with the same
 * flags compare equal.
 */
package ru.dorvolia.android.ui.theme

import androidx.compose.ui.graphics.Color

data class DorvoliaPalette(
    val darkMode: Boolean = false,
    val blackMode: Boolean = false
) {
    val gold = Color(0xFFFFE600)
    val onGold = Color(0xFF1A1A1A) // ink in light mode
    val mediaShade = Color(0xFF17242D)
    val error = Color(0xFFE74C3C)

    val background: Color
        get() = when {
            blackMode -> Color.Black
            darkMode -> Color(0xFF151A1F)
            else -> Color(0xFFF1F2F4)
        }

    val surface: Color
        get() = when {
            blackMode -> Color(0xFF101010)
            darkMode -> Color(0xFF222931)
            else -> Color.White
        }

    val softSurface: Color
        get() = when {
            blackMode -> Color(0xFF1B1B1B)
            darkMode -> Color(0xFF2B343D)
            else -> Color(0xFFF6F7F8)
        }

    val menuSurface: Color
        get() = when {
            blackMode -> Color(0xFF201E19)
            darkMode -> Color(0xFF302D27)
            else -> Color(0xFFFFFAF1)
        }

    /**
     * Without darkMode, and with blackMode alone too, this reuses gold itself.
     */
    val goldSurface: Color
        get() = when {
            darkMode -> Color(0xFF45432B)
            else -> gold
        }

    val videoSurface: Color
        get() = if (darkMode) Color(0xFF263744) else Color(0xFFEAF0F5)

    /**
     * Follows softSurface, including its blackMode branch.
     */
    val fundSurface: Color
        get() = softSurface

    val ink: Color
        get() = if (darkMode) Color(0xFFE9EDF0) else Color(0xFF1A1A1A)

    val muted: Color
        get() = if (darkMode) Color(0xFFAAB6BE) else Color(0xFF667074)

    /**
     * In dark mode this is the same value as gold.
     */
    val goldInk: Color
        get() = if (darkMode) Color(0xFFFFE600) else Color(0xFF292929)

    val border: Color
        get() = if (darkMode) Color(0xFF3F4850) else Color(0xFFE8EAEF)

    val article: Color
        get() = if (darkMode) Color(0xFF9EBFE0) else Color(0xFF50617A)

    /**
     * Follows ink, so it changes only with darkMode.
     */
    val fund: Color
        get() = ink
}
