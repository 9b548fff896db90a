/*
 * Holds fixed composable lambdas for the Bible modules pane: button labels, loading spinners and
 * muted status messages. Each one is built once, when the object is first used, so every caller
 * gets back the same lambda instance. The receiver type decides where each one can be invoked.
 * RowScope lambdas need a Row-scoped slot, LazyItemScope lambdas run as lazy list items, and the
 * one with no receiver fits any plain composable slot.
 */
package ru.dorvolia.android.ui.bible

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.dorvolia.android.ui.theme.DorvoliaColors

// Shared composable lambdas for the Bible modules pane.
internal object ComposableSingletonsBibleModulesPane {
    internal val loadMyBibleModulesLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Загрузить модули MyBible") }

    internal val retryLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Повторить") }

    /**
     * The 12 dp padding gives the spinner space inside its list item.
     */
    internal val modulesLoadingIndicator: @Composable LazyItemScope.() -> Unit =
        @Composable { CircularProgressIndicator(modifier = Modifier.padding(12.dp)) }

    internal val emptyModulesText: @Composable LazyItemScope.() -> Unit =
        @Composable {
        // The muted color sets this notice apart from module content, as in the other two list
        // notices below.
        Text("Подключённых модулей пока нет.", color = DorvoliaColors.muted)
    }

    /**
     * Unlike its neighbours, this lambda has no receiver, so it fits a slot typed as a plain
     * composable.
     */
    internal val dictionaryWordLabel: @Composable () -> Unit =
        @Composable { Text("Слово для словаря") }

    internal val findInDictionaryLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Найти в словаре") }

    internal val unsupportedPassageText: @Composable LazyItemScope.() -> Unit =
        @Composable {
        Text("Модули не поддерживают этот отрывок.", color = DorvoliaColors.muted)
    }

    /**
     * This is the same spinner as modulesLoadingIndicator, but it is a separate instance, so the two are
     * unequal by reference.
     */
    internal val passageLoadingIndicator: @Composable LazyItemScope.() -> Unit =
        @Composable { CircularProgressIndicator(modifier = Modifier.padding(12.dp)) }

    internal val openPassageLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Открыть отрывок") }

    internal val missingPassageText: @Composable LazyItemScope.() -> Unit =
        @Composable {
        // The text is split over lines only for length; it shows as one muted message.
        Text(
            "В выбранных модулях нет текста для этого отрывка.",
            color = DorvoliaColors.muted,
        )
    }
}
