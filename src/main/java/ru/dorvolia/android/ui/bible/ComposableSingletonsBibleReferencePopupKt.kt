/*
 * Holds fixed composable lambdas for the Bible reference popup: action labels, a divider and muted
 * notices for empty or unavailable content. As object properties, each lambda is created once and
 * shared.
 */
package ru.dorvolia.android.ui.bible

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.ui.theme.DorvoliaColors

// Shared composable lambdas for the Bible reference popup.
internal object ComposableSingletonsBibleReferencePopup {
    /**
     * This label has the same text as the modules pane's retryLabel, but it is a separate
     * instance, so the two are unequal by reference.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Повторить") }

    internal val fullPassageText: @Composable LazyItemScope.() -> Unit =
        @Composable {
        // The explicit 12 sp size overrides the inherited text size and marks this as a secondary
        // note.
        Text(
            "Полный отрывок — в Библии",
            fontSize = 12.sp,
            color = DorvoliaColors.muted,
        )
    }

    internal val translationsUnavailableText: @Composable LazyItemScope.() -> Unit =
        @Composable {
        Text("Другие переводы пока недоступны", color = DorvoliaColors.muted)
    }

    /**
     * The divider takes the shared theme border color.
     */
    internal val dividerItem: @Composable LazyItemScope.() -> Unit =
        @Composable { HorizontalDivider(color = DorvoliaColors.border) }

    internal val emptyParallelsText: @Composable LazyItemScope.() -> Unit =
        @Composable {
        Text("Параллельных мест пока нет", color = DorvoliaColors.muted)
    }

    internal val closeLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Закрыть") }

    internal val openInBibleLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Открыть в Библии") }
}
