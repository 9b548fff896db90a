/*
 * Saves the reading position after a short wait.
 */
package ru.dorvolia.android.ui.content

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.content.ContentPage

internal suspend fun articleScreenSavePosition(rememberPosition: Boolean, page: ContentPage, loading: Boolean, app: DorvoliaApplication, url: String, listState: LazyListState, restored: MutableState<Boolean>) {
        // `delay` is cancellable, so if the calling coroutine is cancelled within these 650 ms,
        // `savePosition` is never reached.
        delay(650)
        savePosition(rememberPosition, page, loading, app, url, listState, restored)
    }
