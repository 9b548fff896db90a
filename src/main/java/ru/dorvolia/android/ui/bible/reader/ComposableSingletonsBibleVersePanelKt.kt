/*
 * Holds reusable composable lambdas for a Bible verse panel, each stored as a top-level value so
 * every caller shares one instance. The receiver type decides where each one fits. Plain lambdas
 * go into ordinary content slots, LazyItemScope lambdas into lazy list items, and RowScope lambdas
 * into row-shaped slots such as button content. None of them takes arguments or holds state, so
 * they can be used in any order.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.BookmarkAdd
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.dorvolia.android.ui.theme.DorvoliaColors

internal val modulesHeader: @Composable () -> Unit = {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null content description, so accessibility services announce only the
        // label text next to it.
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.MenuBook,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text("Модули")
    }
}

internal val copyVerseIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.ContentCopy,
        contentDescription = "Скопировать стих",
    )
}

/**
 * The progress bar fills the available width in the theme's gold colour. It sits above a muted
 * caption that uses the small body text style.
 */
internal val verseMaterialsLoading: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(
        modifier = Modifier.fillMaxWidth(),
        color = DorvoliaColors.gold,
    )
    Text(
        text = "Загружаем материалы к стиху…",
        color = DorvoliaColors.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}

internal val emptyVerseBookmarksText: @Composable LazyItemScope.() -> Unit = {
    Text(
        "У этого стиха пока нет закладок.",
        color = DorvoliaColors.muted,
    )
}

/**
 * This lambda relies on the RowScope of its slot to place the icon, the 8dp gap and the text side
 * by side.
 */
internal val addBookmarkLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.BookmarkAdd, null)
    Spacer(Modifier.width(8.dp))
    Text("Добавить закладку")
}

internal val loadMyBibleModulesLabel: @Composable RowScope.() -> Unit = {
    Text("Загрузить модули MyBible")
}

internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text("Повторить")
}
