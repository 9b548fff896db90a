/*
 * Suspends while works.get looks up one work page by its id and returns its ApiResult.
 */
package ru.dorvolia.android.ui.home

import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.work.WorkPage

internal suspend fun HomeViewModel.fetchWorkPage(workId: Long): ApiResult<WorkPage> = works.get(workId)
