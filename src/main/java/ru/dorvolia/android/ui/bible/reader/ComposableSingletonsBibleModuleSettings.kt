/*
 * Holds single shared composable lambdas that each draw one fixed Russian text for the Bible
 * reader's dictionary lookup and date-based reading controls, so callers can pass them into slots
 * without building new lambdas.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsBibleModuleSettings {
    internal val wordForDictionary: @Composable () -> Unit = {
        Text(text = "Слово для словаря")
    }

    /**
     * The RowScope receiver means this lambda can only be invoked from a Row-scoped slot, such as
     * a Material 3 Button's content.
     */
    internal val findInDictionaries: @Composable RowScope.() -> Unit = {
        Text(text = "Найти в словарях")
    }

    internal val startDateLabel: @Composable () -> Unit = {
        Text(text = "Дата начала · ГГГГ-ММ-ДД")
    }

    internal val readTodayButton: @Composable RowScope.() -> Unit = {
        Text(text = "Читать на сегодня")
    }

    internal val readingDateLabel: @Composable () -> Unit = {
        Text(text = "Дата чтения · ГГГГ-ММ-ДД")
    }

    internal val readSelectedDateButton: @Composable RowScope.() -> Unit = {
        Text(text = "Читать выбранную дату")
    }

    internal val backButton: @Composable RowScope.() -> Unit = {
        Text(text = "Назад")
    }

    internal val nextButton: @Composable RowScope.() -> Unit = {
        Text(text = "Далее")
    }

    internal val openChapterButton: @Composable RowScope.() -> Unit = {
        Text(text = "Открыть главу")
    }
}
