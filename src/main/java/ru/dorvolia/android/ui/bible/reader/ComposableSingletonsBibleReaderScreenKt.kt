/*
 * Keeps fixed Russian labels, a section title, an empty-state note and a loading bar as composable
 * lambdas held in vals of one object, so every use reads the same lambda instance instead of
 * creating a new one on each recomposition. The receiver type decides where each may run: RowScope
 * lambdas only inside a Row-scoped content slot, LazyItemScope lambdas only as lazy list items.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.dorvolia.android.ui.theme.DorvoliaColors

object ComposableSingletonsBibleReaderScreenKt {
    internal val retryLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Повторить")
    }

    internal val chapterMaterialsTitle: @Composable LazyItemScope.() -> Unit = @Composable {
        Text("Материалы к главе", style = MaterialTheme.typography.titleLarge)
    }

    /**
     * Called without a progress value, LinearProgressIndicator is the indeterminate form,
     * animating until removed, and fillMaxWidth stretches it across the whole item.
     */
    internal val materialsLoadingIndicator: @Composable LazyItemScope.() -> Unit = @Composable {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = DorvoliaColors.gold)
    }

    internal val chooseBookAndChapterLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Выбрать книгу и главу")
    }

    /**
     * Same text as retryLabel but a separate value, so editing one label leaves the other
     * unchanged.
     */
    internal val retryReadingLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Повторить")
    }

    internal val readDownloadedTranslationLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Читать скачанный перевод")
    }

    internal val readOnLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Читать дальше")
    }

    /**
     * The muted color gives this note less visual weight than the titleLarge heading above it.
     */
    internal val noChapterMaterialsText: @Composable LazyItemScope.() -> Unit = @Composable {
        Text("В выбранных модулях нет материалов к этой главе.", color = DorvoliaColors.muted)
    }

    internal val closeVersePanelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Закрыть панель стиха")
    }
}
