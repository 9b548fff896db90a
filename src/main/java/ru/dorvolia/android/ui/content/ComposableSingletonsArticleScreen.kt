/*
 * Holds composable lambdas for an article screen as values created once in this object, so passing
 * one to a slot hands over the same instance every time.
 */
package ru.dorvolia.android.ui.content

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.dorvolia.android.ui.loading.ArticleDetailSkeleton

object ComposableSingletonsArticleScreen {
    /**
     * The content description gives screen readers a label for an icon that has no visible text.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад"
        )

    }

    internal val shareIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = "Поделиться"
        )

    }

    /**
     * The LazyItemScope receiver lets this be passed straight as a lazy list item's content, for
     * example while the article is loading.
     */
    internal val articleSkeleton: @Composable LazyItemScope.() -> Unit = {
        ArticleDetailSkeleton()
    }

}
