/*
 * Turns a home slide's colour fields into eight Compose colours and makes them available through a
 * composition local. In a dark theme palette reads the slide's dark colour set, otherwise its
 * light fields, and passes each through toSlideColor with a theme colour as the default.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import ru.dorvolia.android.data.home.HomeSlide
import ru.dorvolia.android.ui.theme.DorvoliaPalette

data class HomeSlidePalette(
    val background: Color,
    val accent: Color,
    val text: Color,
    val muted: Color,
    val underline: Color,
    val actionBackground: Color,
    val actionText: Color,
    val overlay: Color,
)

/**
 * Static local with no default: reading current without a provider throws, so a palette must be
 * provided above any reader.
 */
val LocalSlidePalette: ProvidableCompositionLocal<HomeSlidePalette> = staticCompositionLocalOf<HomeSlidePalette> { error("Палитра слайда не задана") }

fun HomeSlide.palette(palette: DorvoliaPalette): HomeSlidePalette {
    val dark = palette.darkMode
    // Null in light mode, so every darkColors?. lookup below yields null and the second argument
    // of toSlideColor is used.
    val darkColors = if (dark) darkColors else null
    return HomeSlidePalette(
        background = (if (dark) darkColors?.background else backgroundColor).toSlideColor(palette.surface),
        accent = (if (dark) darkColors?.accent else accentColor).toSlideColor(palette.goldInk),
        text = (if (dark) darkColors?.text else textColor).toSlideColor(palette.ink),
        muted = darkColors?.muted.toSlideColor(if (dark) palette.muted else textColor.toSlideColor(palette.ink).copy(alpha = .70f)),
        underline = darkColors?.underline.toSlideColor(Color(0xFFD53632)),
        actionBackground = darkColors?.actionBackground.toSlideColor(palette.gold),
        actionText = darkColors?.actionText.toSlideColor(palette.onGold),
        overlay = darkColors?.overlay.toSlideColor(Color.Black.copy(alpha = .65f)),
    )
}
