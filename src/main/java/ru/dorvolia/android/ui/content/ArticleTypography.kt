/*
 * Builds article text styles that scale with window width. The body text and headings each take a
 * font size that grows linearly with the window width in dp, clamp it to a range, and derive line
 * height from it. The style function picks one of these by a block's type string. Colours follow
 * dark mode, so all getters must be read in composition.
 */
package ru.dorvolia.android.ui.content

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.R
import ru.dorvolia.android.data.content.ContentBlock
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSans

object ArticleTypography {
    /**
     * Serif reading family; the weight and style a text asks for select one of these four faces.
     */
    val serif = FontFamily(
        Font(R.font.dorvolia_reading_regular),
        Font(R.font.dorvolia_reading_bold, FontWeight.Bold),
        Font(R.font.dorvolia_reading_italic, FontWeight.Normal, FontStyle.Italic),
        Font(R.font.dorvolia_reading_bold_italic, FontWeight.Bold, FontStyle.Italic),
    )

    // Window container width in dp.
    @Composable private fun viewportWidth(): Float =
        with(LocalDensity.current) { LocalWindowInfo.current.containerSize.width.toDp().value }

    val textColor: Color @Composable get() =
        Color(if (DorvoliaColors.darkMode) 0xFFEAEAEA else 0xFF121212)
    val linkColor: Color @Composable get() =
        Color(if (DorvoliaColors.darkMode) 0xFF5EEAD4 else 0xFF0F766E)

    val pageTitle: TextStyle @Composable get() = heading(1)

    val body: TextStyle @Composable get() {
        val vw = viewportWidth()
        // At 400 dp the raw size is 15.8, clamped up to 16; the size only grows past 16 above 500
        // dp and reaches its cap of 19 at 2000 dp.
        val size = (15f + 0.002f * vw).coerceIn(16f, 19f)
        return TextStyle(
            color = textColor,
            fontSize = size.sp,
            fontFamily = serif,
            lineHeight = (size * 1.78f).sp,
        )
    }

    @Composable private fun heading(level: Int): TextStyle {
        val vw = viewportWidth()
        val size = when (level) {
            // At 600 dp a level-1 heading gets 18 + 13.2 = 31.2 sp, inside its 28 to 44 range;
            // levels above 3 and any other value share the smallest scale.
            1 -> (18f + 0.022f * vw).coerceIn(28f, 44f)
            2 -> (16f + 0.014f * vw).coerceIn(22f, 32f)
            3 -> (14f + 0.008f * vw).coerceIn(18f, 24f)
            else -> (14f + 0.004f * vw).coerceIn(16f, 20f)
        }
        // Letter spacing tightens in proportion to size, so 30 sp gets -0.3 sp.
        return TextStyle(
            color = textColor,
            fontSize = size.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = dorvoliaSans,
            letterSpacing = (-0.01f * size).sp,
            lineHeight = (size * 1.18f).sp,
        )
    }

    /**
     * Quotes and unknown types use the body style; code keeps the body line height and colour but
     * uses a fixed 14 sp monospace font.
     */
    @Composable fun style(block: ContentBlock): TextStyle = when (block.type) {
        "heading" -> heading(block.level)
        "quote" -> body
        "code" -> body.copy(fontSize = 14.sp, fontFamily = FontFamily.Monospace)
        else -> body
    }
}
