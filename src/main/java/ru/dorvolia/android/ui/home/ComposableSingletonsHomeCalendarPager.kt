/*
 * Supplies fixed composable content for the home calendar pager: a loading skeleton plus retry,
 * choose and cancel labels, whose RowScope receiver fits row-scoped content slots.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.ui.loading.SkeletonLine

@Suppress("ktlint")
internal object ComposableSingletonsHomeCalendarPagerKt {
    // Loading skeleton: seven lines, every third one shorter
    val `lambda-1`: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Indices 2 and 5 satisfy i % 3 == 2, so of the seven lines those two are drawn at 70%
            // width and the other five at full width.
            repeat(7) { i ->
                SkeletonLine(widthFraction = if (i % 3 == 2) 0.7f else 1f)
            }
        }
    }

    val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text("Выбрать")
    }

    val `lambda-4`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
}
