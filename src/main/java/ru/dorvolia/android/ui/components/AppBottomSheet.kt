/*
 * Wraps the Material 3 ModalBottomSheet so the sheet background always comes from a Dorvolia
 * palette and never from an arbitrary color. The caller's containerColor is checked only for
 * brightness and for being pure black. Together with the global black-mode flag, it selects one of
 * three palettes, and that palette's menuSurface fills the sheet. The default content color
 * follows the same brightness test. Tonal elevation is fixed at zero, so no tint is layered over
 * the palette surface.
 */
package ru.dorvolia.android.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.DorvoliaPalette

/**
 * containerColor only picks the palette. The sheet container uses that palette's menuSurface, not
 * containerColor itself.
 */
@Composable
fun AppBottomSheet(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    sheetState: SheetState = rememberModalBottomSheetState(),
    sheetMaxWidth: Dp = BottomSheetDefaults.SheetMaxWidth,
    shape: Shape = BottomSheetDefaults.ExpandedShape,
    containerColor: Color = DorvoliaColors.menuSurface,
    contentColor: Color = if (containerColor.luminance() > 0.5f) {
        // A luminance above 0.5 means a light container, so the text takes the light palette's
        // ink. Otherwise it takes the dark palette's ink.
        DorvoliaPalette().ink
    } else {
        DorvoliaPalette(darkMode = true).ink
    },
    scrimColor: Color = DorvoliaColors.sheetScrim,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Light backgrounds get the light palette; dark ones use the black palette for pure black or black mode.
    val dorvoliaMenuSurface = when {
        containerColor.luminance() > 0.5f -> DorvoliaPalette().menuSurface
        // Reached only when the luminance is 0.5 or lower. The global blackMode flag also applies
        // when the caller passes a dark color that is not pure black.
        containerColor == Color.Black || DorvoliaColors.blackMode -> DorvoliaPalette(
            darkMode = true,
            blackMode = true,
        ).menuSurface
        else -> DorvoliaPalette(darkMode = true).menuSurface
    }
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        sheetState = sheetState,
        sheetMaxWidth = sheetMaxWidth,
        shape = shape,
        containerColor = dorvoliaMenuSurface,
        contentColor = contentColor,
        tonalElevation = 0.dp,
        scrimColor = scrimColor,
        content = content,
    )
}
