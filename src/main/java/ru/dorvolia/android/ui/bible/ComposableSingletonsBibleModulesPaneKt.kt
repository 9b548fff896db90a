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
    /**
     * Each member is created once, when the object initializes, and captures no outer state, so
     * every caller shares the same lambda instance. A RowScope receiver matches a Material3 Button
     * content slot.
     */
    internal val `lambda$954603097`: @Composable RowScope.() -> Unit =
        @Composable { Text("Загрузить модули MyBible") }

    internal val `lambda$-1371932248`: @Composable RowScope.() -> Unit =
        @Composable { Text("Повторить") }

    /**
     * A LazyItemScope receiver makes this the body of a lazy list item. The 12.dp padding keeps
     * the spinner clear of the item's edges.
     */
    internal val `lambda$-744142620`: @Composable LazyItemScope.() -> Unit =
        @Composable { CircularProgressIndicator(modifier = Modifier.padding(12.dp)) }

    internal val `lambda$405689667`: @Composable LazyItemScope.() -> Unit =
        @Composable {
        Text("Подключённых модулей пока нет.", color = DorvoliaColors.muted)
    }

    internal val `lambda$732130504`: @Composable () -> Unit =
        @Composable { Text("Слово для словаря") }

    internal val `lambda$-12827771`: @Composable RowScope.() -> Unit =
        @Composable { Text("Найти в словаре") }

    internal val `lambda$-1589613055`: @Composable LazyItemScope.() -> Unit =
        @Composable {
        Text("Модули не поддерживают этот отрывок.", color = DorvoliaColors.muted)
    }

    /**
     * This is the same spinner as lambda$-744142620, but it is a separate instance, so the two are
     * unequal by reference.
     */
    internal val `lambda$-638750216`: @Composable LazyItemScope.() -> Unit =
        @Composable { CircularProgressIndicator(modifier = Modifier.padding(12.dp)) }

    internal val `lambda$-1370214879`: @Composable RowScope.() -> Unit =
        @Composable { Text("Открыть отрывок") }

    internal val `lambda$-439780768`: @Composable LazyItemScope.() -> Unit =
        @Composable {
        Text(
            "В выбранных модулях нет текста для этого отрывка.",
            color = DorvoliaColors.muted,
        )
    }
}
