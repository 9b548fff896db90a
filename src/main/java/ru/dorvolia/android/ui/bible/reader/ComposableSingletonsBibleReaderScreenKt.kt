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

@Suppress("ktlint:standard:backing-property-naming")
object ComposableSingletonsBibleReaderScreenKt {
    /**
     * These lambdas capture nothing, so each property holds one instance shared by every caller.
     * Text built from runtime values must be created at the call site instead.
     */
    internal val lambda49594707: @Composable RowScope.() -> Unit = @Composable {
        Text("Повторить")
    }

    internal val lambda524710710: @Composable LazyItemScope.() -> Unit = @Composable {
        Text("Материалы к главе", style = MaterialTheme.typography.titleLarge)
    }

    internal val lambdaMinus2100915333: @Composable LazyItemScope.() -> Unit = @Composable {
        // With no progress argument the bar is indeterminate, so it animates for as long as this
        // item stays in the list.
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = DorvoliaColors.gold)
    }

    internal val lambdaMinus1044930019: @Composable RowScope.() -> Unit = @Composable {
        Text("Выбрать книгу и главу")
    }

    /**
     * Same text as lambda49594707 but a separate value, so editing one label leaves the other
     * unchanged.
     */
    internal val lambda420452376: @Composable RowScope.() -> Unit = @Composable {
        Text("Повторить")
    }

    internal val lambda1258806269: @Composable RowScope.() -> Unit = @Composable {
        Text("Читать скачанный перевод")
    }

    internal val lambdaMinus1843167043: @Composable RowScope.() -> Unit = @Composable {
        Text("Читать дальше")
    }

    internal val lambda829536548: @Composable LazyItemScope.() -> Unit = @Composable {
        Text("В выбранных модулях нет материалов к этой главе.", color = DorvoliaColors.muted)
    }

    internal val lambda477811593: @Composable RowScope.() -> Unit = @Composable {
        Text("Закрыть панель стиха")
    }
}
