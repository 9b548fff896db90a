/*
 * Passes the url and static-page flag straight to the content API and returns its ApiResult
 * unchanged.
 */
package ru.dorvolia.android.ui.content

import ru.dorvolia.android.data.content.ContentApi
import ru.dorvolia.android.data.content.ContentPage
import ru.dorvolia.android.data.network.ApiResult

internal suspend fun articleScreenResolve(api: ContentApi, url: String, staticPage: Boolean): ApiResult<ContentPage> = api.resolve(url, staticPage)
