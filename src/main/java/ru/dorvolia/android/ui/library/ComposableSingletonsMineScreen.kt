/*
 * Holds composable lambdas that each draw one fixed Text. They are created once as object fields,
 * so callers reuse the same instance across recompositions. Lambdas with a RowScope receiver suit
 * row-based button content, and plain lambdas suit title or body slots.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable contents used by the "My library" screen dialogs and buttons.
internal object ComposableSingletonsMineScreen {
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
    internal val removalNoticeText: @Composable () -> Unit = {
        Text("Закладки, цитаты и место чтения сохранятся. Исходный файл останется в папке, из которой вы его добавили.")
    }
    /**
     * Shows the same text as libraryUnderstoodLabel but is a separate instance, so editing one
     * leaves the other unchanged.
     */
    internal val ownBooksUnderstoodLabel: @Composable RowScope.() -> Unit = {
        Text("Понятно")
    }
    internal val ownBooksTitle: @Composable () -> Unit = {
        Text("Свои книги")
    }
    internal val libraryUnderstoodLabel: @Composable RowScope.() -> Unit = {
        Text("Понятно")
    }
    internal val myLibraryTitle: @Composable () -> Unit = {
        Text("Моя библиотека")
    }
}
