package ru.dorvolia.android.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable contents used by the "My library" screen dialogs and buttons.
internal object ComposableSingletonsMineScreen {
    /**
     * Delete and Cancel labels take a RowScope receiver, so they fit button content slots.
     */
    internal val `lambda$966312160`: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }
    internal val `lambda$-1872335902`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
    /**
     * Tells the user bookmarks, quotes and reading place are kept and the source file stays in its
     * folder.
     */
    internal val `lambda$1713609064`: @Composable () -> Unit = {
        Text("Закладки, цитаты и место чтения сохранятся. Исходный файл останется в папке, из которой вы его добавили.")
    }
    internal val `lambda$-407244705`: @Composable RowScope.() -> Unit = {
        Text("Понятно")
    }
    internal val `lambda$1760464614`: @Composable () -> Unit = {
        Text("Свои книги")
    }
    internal val `lambda$-2015692187`: @Composable RowScope.() -> Unit = {
        Text("Понятно")
    }
    internal val `lambda$152017132`: @Composable () -> Unit = {
        Text("Моя библиотека")
    }
}
