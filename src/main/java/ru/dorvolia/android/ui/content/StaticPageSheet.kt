/*
 * Reuses ArticleScreen with its static-page and in-sheet flags inside a modal sheet that skips the
 * half-expanded state, so the sheet's dismiss request and the screen's back action both call the
 * same onDismiss.
 */
package ru.dorvolia.android.ui.content

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.dorvolia.android.ui.components.AppBottomSheet
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Статическая страница по [url], открытая в нижнем листе через [ArticleScreen].
 */
@Composable
fun StaticPageSheet(url: String, onDismiss: () -> Unit) {
    AppBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = DorvoliaColors.surface,
        scrimColor = DorvoliaColors.sheetScrim,
    ) {
        // Caps the content at 92% of the available height.
        Box(Modifier.fillMaxHeight(0.92f)) {
            ArticleScreen(path = url, onBack = onDismiss, staticPage = true, inSheet = true)
        }
    }
}
