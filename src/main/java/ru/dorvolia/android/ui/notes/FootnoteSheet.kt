/*
 * Shows a footnote in a modal bottom sheet that opens fully expanded, with a title above
 * scrollable content supplied by the caller. Dismissal is reported through onDismiss. Colors
 * default to the app theme's surface and ink but can be overridden for each call.
 */
package ru.dorvolia.android.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.ui.components.AppBottomSheet
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * The opt-in is needed because rememberModalBottomSheetState is experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FootnoteSheet(
    onDismiss: () -> Unit,
    background: Color = DorvoliaColors.surface,
    foreground: Color = DorvoliaColors.ink,
    title: String = "Примечание",
    content: @Composable ColumnScope.() -> Unit,
) {
    // SkipPartiallyExpanded: лист раскрывается сразу целиком, без полураскрытого состояния.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    AppBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = background,
        scrimColor = DorvoliaColors.sheetScrim,
    ) {
        // verticalScroll lets long footnotes scroll inside the sheet, and the 40dp bottom padding
        // keeps space below the last item.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 24.dp, top = 12.dp, end = 24.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The title takes the foreground color, so a caller that changes the background should
            // pass a matching foreground.
            Text(
                text = title,
                color = foreground,
                style = MaterialTheme.typography.headlineSmall,
            )
            // Caller content runs in this ColumnScope, so its children get the same 18dp spacing
            // after the title.
            content()
        }
    }
}
