/*
 * Holds the reading-settings heading and two labels as composable lambdas in vals of one object,
 * so each use shares one instance; the heading needs a LazyItemScope receiver, the labels a
 * RowScope one.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsBibleReaderSheetsKt {
    /**
     * headlineMedium is a larger text style than the titleLarge used for the chapter materials
     * heading.
     */
    internal val readingSettingsTitle: @Composable LazyItemScope.() -> Unit = @Composable {
        Text("Настройки чтения", style = MaterialTheme.typography.headlineMedium)
    }

    internal val myModulesLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Мои модули · добавить или удалить файл")
    }

    internal val checkTranslationUpdateLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Проверить обновление скачанного перевода")
    }
}
