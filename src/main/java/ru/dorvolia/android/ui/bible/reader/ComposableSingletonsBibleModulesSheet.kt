package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared static composable lambdas used by the Bible modules sheet.
internal object ComposableSingletonsBibleModulesSheet {
    /**
     * Fixed labels taking RowScope, the receiver of Row-based slots; each is one shared val, so
     * every caller gets the same lambda instance.
     */
    val `lambda$526627307`: @Composable (RowScope) -> Unit =
    {
      Text(
        "Удалить",
      )
    }
    val `lambda$_159140311`: @Composable (RowScope) -> Unit =
    {
      Text(
        "Отмена",
      )
    }
    val `lambda$1607657452`: @Composable (RowScope) -> Unit =
    {
      Text(
        "Читать отрывок",
      )
    }
    val `lambda$1997185330`: @Composable (RowScope) -> Unit =
    {
      Text(
        "Найти",
      )
    }
    /**
     * No RowScope receiver, so these fit slots typed as plain composable lambdas.
     */
    val `lambda$_993860540`: @Composable () -> Unit =
    {
      Text(
        "Удалить закладку?",
      )
    }
    val `lambda$_2143596849`: @Composable () -> Unit =
    {
      Text(
        "Слово, фраза или ссылка",
      )
    }
}
