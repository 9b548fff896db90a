/*
 * Builds the app's Compose theme from two flags: DorvoliaTheme turns darkTheme and black into a
 * DorvoliaPalette, shares it through LocalDorvoliaPalette, and picks one of three Material3 color
 * schemes to go with it. The light scheme is fixed at load time from lightPalette. The dark scheme
 * is a fixed table. Black mode starts from the dark scheme and replaces only its surface and
 * background slots with the palette's colors. Typography and the corner shapes are the same in
 * every mode, so only colors differ between modes.
 */
package ru.dorvolia.android.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Typography
import ru.dorvolia.android.R

/**
 * Built with default arguments, once at load time; both the light color scheme and
 * LocalDorvoliaPalette's fallback read it.
 */
val lightPalette = DorvoliaPalette()

/**
 * Used as the default when no DorvoliaTheme is above the reader, so such code always sees the
 * light palette.
 */
val LocalDorvoliaPalette = compositionLocalOf { lightPalette }

/**
 * Only Normal and Bold have their own font files, so other weights requested from this family are
 * matched from these two.
 */
val dorvoliaSans = FontFamily(
    Font(R.font.nunito_regular, weight = FontWeight.Normal),
    Font(R.font.nunito_bold, weight = FontWeight.Bold),
)

/**
 * Serif family for headings, used by headlineMedium and titleLarge below.
 */
val dorvoliaSerif = FontFamily(
    Font(R.font.lora_regular),
)

/**
 * Not used by the typography here, so text shows it only if it names this family itself.
 */
val dorvoliaBrand = FontFamily(
    Font(R.font.days_one),
)

/**
 * Fixed when the file loads, from lightPalette rather than from the palette DorvoliaTheme builds,
 * so it does not follow later changes to the palette.
 */
private val scheme = lightColorScheme(
    primary = lightPalette.ink,
    onPrimary = Color.White,
    secondary = lightPalette.goldInk,
    onSecondary = Color.White,
    primaryContainer = lightPalette.menuSurface,
    onPrimaryContainer = lightPalette.ink,
    secondaryContainer = lightPalette.menuSurface,
    onSecondaryContainer = lightPalette.ink,
    tertiary = lightPalette.goldInk,
    onTertiary = Color.White,
    tertiaryContainer = lightPalette.menuSurface,
    onTertiaryContainer = lightPalette.ink,
    background = lightPalette.background,
    onBackground = lightPalette.ink,
    surface = lightPalette.surface,
    onSurface = lightPalette.ink,
    surfaceVariant = lightPalette.softSurface,
    onSurfaceVariant = lightPalette.muted,
    surfaceContainerLowest = lightPalette.surface,
    surfaceContainerLow = lightPalette.menuSurface,
    surfaceContainer = lightPalette.menuSurface,
    surfaceContainerHigh = lightPalette.menuSurface,
    surfaceContainerHighest = lightPalette.menuSurface,
    surfaceTint = Color.Transparent,
    outline = lightPalette.border,
    error = lightPalette.error,
)

/**
 * Black mode reuses these accent and on-colors; only the slots overridden in DorvoliaTheme differ
 * from this table.
 */
private val darkScheme = darkColorScheme(
    primary = Color(0xFFFFE600),
    onPrimary = Color(0xFF1A1A1A),
    secondary = Color(0xFFFFE600),
    background = Color(0xFF151A1F),
    onSecondary = Color(0xFF1A1A1A),
    primaryContainer = Color(0xFF302D27),
    onPrimaryContainer = Color(0xFFE9EDF0),
    secondaryContainer = Color(0xFF302D27),
    onSecondaryContainer = Color(0xFFE9EDF0),
    tertiary = Color(0xFFFFE600),
    onTertiary = Color(0xFF1A1A1A),
    tertiaryContainer = Color(0xFF302D27),
    onTertiaryContainer = Color(0xFFE9EDF0),
    onBackground = Color(0xFFE9EDF0),
    surface = Color(0xFF222931),
    onSurface = Color(0xFFE9EDF0),
    surfaceVariant = Color(0xFF2B343D),
    onSurfaceVariant = Color(0xFFAAB6BE),
    surfaceContainerLowest = Color(0xFF222931),
    surfaceContainerLow = Color(0xFF302D27),
    surfaceContainer = Color(0xFF302D27),
    surfaceContainerHigh = Color(0xFF302D27),
    surfaceContainerHighest = Color(0xFF302D27),
    surfaceTint = Color.Transparent,
    outline = Color(0xFF3F4850),
    error = Color(0xFFFF8B7D),
)

/**
 * Styles not set here keep the Material3 defaults and the default font, not dorvoliaSans.
 */
private val type = Typography(
    bodyLarge = TextStyle(
        fontFamily = dorvoliaSans,
        fontSize = 16.sp,
        lineHeight = 23.sp
    ),
    bodyMedium = TextStyle(
        fontFamily = dorvoliaSans,
        fontSize = 14.sp,
        lineHeight = 20.sp
    ),
    headlineMedium = TextStyle(
        fontFamily = dorvoliaSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 29.sp,
        lineHeight = 35.sp
    ),
    titleLarge = TextStyle(
        fontFamily = dorvoliaSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 23.sp,
        lineHeight = 29.sp
    ),
    labelLarge = TextStyle(
        fontFamily = dorvoliaSans,
        fontWeight = FontWeight.Bold,
        fontSize = 14.sp
    )
)

/**
 * The defaults read DorvoliaColors each time the theme is called, so changing those flags takes
 * effect only when the theme recomposes.
 */
@Composable
fun DorvoliaTheme(
    darkTheme: Boolean = DorvoliaColors.darkMode,
    black: Boolean = DorvoliaColors.blackMode,
    content: @Composable () -> Unit,
) {
    // Black forces darkMode on, so darkTheme = false with black = true still gets
    // DorvoliaPalette(darkMode = true, blackMode = true). Keying remember on both flags keeps the
    // same palette across recompositions until either flag changes.
    val palette = remember(darkTheme, black) { DorvoliaPalette(darkMode = darkTheme || black, blackMode = black) }
    // Composables that read LocalContentColor without a nearer provider get palette.ink.
    CompositionLocalProvider(
        LocalDorvoliaPalette provides palette,
        LocalContentColor provides palette.ink,
    ) {
        // Black mode keeps the dark scheme but takes its surfaces from the palette
        val colorScheme = if (black) {
            // Black is checked before darkTheme, so black = true wins whatever darkTheme is. This
            // copy is built again on each recomposition, while the other two schemes are shared
            // constants.
            darkScheme.copy(
                background = palette.background,
                surface = palette.surface,
                surfaceVariant = palette.softSurface,
                surfaceContainerLowest = palette.surface,
                surfaceContainerLow = palette.menuSurface,
                surfaceContainer = palette.menuSurface,
                surfaceContainerHigh = palette.menuSurface,
                surfaceContainerHighest = palette.menuSurface,
            )
        } else if (darkTheme) darkScheme else scheme
        // MaterialTheme.shapes here reads the enclosing theme's shapes, so only medium (18 dp) and
        // large (24 dp) are replaced and the other sizes pass through.
        MaterialTheme(
            colorScheme = colorScheme,
            typography = type,
            shapes = MaterialTheme.shapes.copy(
                medium = androidx.compose.foundation.shape.RoundedCornerShape(18.dp),
                large = androidx.compose.foundation.shape.RoundedCornerShape(24.dp)
            ),
            content = content
        )
    }
}
