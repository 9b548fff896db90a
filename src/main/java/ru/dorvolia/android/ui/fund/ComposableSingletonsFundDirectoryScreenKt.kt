/*
 * Keeps the fund directory screen's back icon, retry label and empty-list message as composable
 * lambdas in one object, each built once and shared by callers.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.ui.theme.DorvoliaColors

object ComposableSingletonsFundDirectoryScreen {
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    /**
     * The LazyItemScope receiver lets this be passed as a lazy list item's content, and the 24 dp
     * padding keeps the message off the list edges.
     */
    internal val emptyEntriesText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Здесь пока нет записей",
            modifier = Modifier.padding(24.dp),
            color = DorvoliaColors.muted,
        )
    }
}
