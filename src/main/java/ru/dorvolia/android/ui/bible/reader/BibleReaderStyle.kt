/*
 * Builds how the Bible reader looks from the reader's saved preferences: background color, text
 * style and per-character font fallback for Slavonic text. The preferences come from a composable
 * that reloads them whenever the auth owner changes and shows defaults until loading succeeds. The
 * text style scales fixed base sizes by a percentage preference and picks a font family from the
 * edition and serif flags. slavonicText appends the plain string first and then layers font spans
 * over certain characters.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.R
import ru.dorvolia.android.data.bible.reader.BibleEdition
import ru.dorvolia.android.data.bible.reader.BiblePreferences
import ru.dorvolia.android.ui.theme.DorvoliaPalette
import ru.dorvolia.android.ui.theme.dorvoliaSans
import ru.dorvolia.android.ui.theme.dorvoliaSerif

internal val BibleSlavonic = FontFamily(Font(R.font.triodion_ucs))

internal val BibleUnicodeSlavonic = FontFamily(Font(R.font.ponomar_regular))

/**
 * Dark mode ignores the chosen background and uses the palette's own; an unrecognized name falls
 * to the cream default.
 */
internal fun bibleBackground(preferences: BiblePreferences, palette: DorvoliaPalette) = if (palette.darkMode) palette.background else when (preferences.background) {
    "forest" -> Color(0xFFF0F5F0)
    "sky" -> Color(0xFFF0F5FA)
    "rose" -> Color(0xFFFCF2F2)
    "white" -> Color.White
    else -> Color(0xFFFAF6E9)
}

internal fun bibleTextStyle(preferences: BiblePreferences, tablet: Boolean, module: Boolean = false, color: Color): TextStyle {
    // The module and tablet flags select one of four scale preferences, each read as a percentage.
    val scale = if (module) if (tablet) preferences.tabletModuleScale else preferences.moduleScale else if (tablet) preferences.tabletFontScale else preferences.fontScale
    val family = when {
        // The Slavonic font applies only to main text; module text in a Slavonic edition still
        // follows the serif flag.
        preferences.edition == BibleEdition.SLAVONIC && !module -> BibleSlavonic
        if (tablet) preferences.tabletSerif else preferences.serif -> dorvoliaSerif
        else -> dorvoliaSans
    }
    // For example, a scale of 125 gives a factor of 1.25, so 22.5sp text on 37.5sp lines.
    val factor = scale / 100f
    return TextStyle(
        color = color,
        fontSize = (18f * factor).sp,
        fontFamily = family,
        lineHeight = (30f * factor).sp,
    )
}

@Composable
internal fun rememberBibleSheetPreferences(): BiblePreferences {
    val context = LocalContext.current
    val application = context.applicationContext as DorvoliaApplication
    val auth by application.auth.state.collectAsStateWithLifecycle()
    // Resetting to defaults before loading keeps the previous owner's settings from showing while
    // the new ones load, or if loading fails.
    return produceState(initialValue = BiblePreferences(), auth.ownerGeneration, auth.initialized) {
        value = BiblePreferences()
        if (!auth.initialized) return@produceState
        try {
            value = application.bibleStore.settings(application.playbackStore.ownerKey(auth.ownerId))
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the producer stops; any other failure keeps the
            // defaults.
            throw error
        } catch (_: Exception) {
        }
    }.value
}

@Composable
internal fun slavonicText(text: String, slavonic: Boolean): AnnotatedString = remember(text, slavonic) {
    buildAnnotatedString {
        append(text)
        if (slavonic) slavonicFallback(text)
    }
}

// Combining marks and Cyrillic extension characters are drawn with the Unicode Slavonic font.
internal fun AnnotatedString.Builder.slavonicFallback(text: String, offset: Int = 0) {
    // Each UTF-16 unit is checked on its own, and each match gets a one-character span; offset
    // shifts the spans when text sits after earlier builder content.
    var index = 0
    while (index < text.length) {
        val code = text[index]
        if (code in '\u0300'..'\u036F' || code in '\u0460'..'\u052F' ||
            code in '\u2DE0'..'\u2DFF' || code in '\uA640'..'\uA69F') {
            addStyle(SpanStyle(fontFamily = BibleUnicodeSlavonic), offset + index, offset + index + 1)
        }
        index += 1
    }
}
