/*
 * Wraps the position store's `load` in a callable object, so that callers can invoke it like a
 * suspend function.
 */
package ru.dorvolia.android.ui.content

import ru.dorvolia.android.data.content.ArticlePositionStore

internal class ArticlePositionLoader(private val store: ArticlePositionStore) {
        suspend operator fun invoke(url: String) = store.load(url)
    }
