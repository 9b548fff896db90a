/*
 * Holds article screen state: the page once loaded, a loading flag that starts true, any failure,
 * and a saved position.
 */
package ru.dorvolia.android.ui.content

import ru.dorvolia.android.data.content.ArticlePosition
import ru.dorvolia.android.data.content.ContentPage
import ru.dorvolia.android.data.network.ApiResult

data class ArticleState(
    val page: ContentPage? = null,
    val loading: Boolean = true,
    val failure: ApiResult.Failure? = null,
    val savedPosition: ArticlePosition? = null,
)
