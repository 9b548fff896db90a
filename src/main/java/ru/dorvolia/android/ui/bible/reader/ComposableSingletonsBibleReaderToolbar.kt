/*
 * Supplies reusable composable content for the Bible reader toolbar. Most values draw one Material
 * icon whose content description names its action for accessibility services, and the last draws
 * an icon with a label as row content. As top-level vals, each lambda is created once, and the
 * same instance can be passed to any composition.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.LibraryBooks
import androidx.compose.material.icons.automirrored.filled.NavigateBefore
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val searchIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.Search, "Поиск в Библии")
}

internal val settingsIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.Settings, "Настройки чтения")
}

/**
 * AutoMirrored icons flip in right-to-left layouts, so the previous and next chapter arrows keep
 * matching the reading direction.
 */
internal val previousChapterIconLambda: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.NavigateBefore, "Предыдущая глава")
}

internal val materialsIconLambda: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.LibraryBooks, "Материалы к стиху")
}

internal val shareIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.Share, "Поделиться отрывком")
}

internal val allBookmarksIconLambda: @Composable () -> Unit = {
    Icon(Icons.Outlined.Bookmarks, "Все закладки Библии")
}

internal val nextChapterIconLambda: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.NavigateNext, "Следующая глава")
}

/**
 * The null description keeps screen readers from announcing the icon, since the Text beside it
 * already names the action. The RowScope receiver lets this lambda fill a row-shaped content slot,
 * such as a button's.
 */
internal val showControlsButtonLambda: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.Visibility, contentDescription = null)
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Показать управление")
}
