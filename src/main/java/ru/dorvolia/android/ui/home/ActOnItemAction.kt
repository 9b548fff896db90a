/*
 * Wraps the top-level actOnItem function as a (HomeItem, HomeContentAction) -> Unit object. It
 * captures the callbacks, context, coroutine scope and snackbar host once, so each call supplies
 * only the item and the chosen action.
 */
package ru.dorvolia.android.ui.home

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.android.data.home.HomeItem

private class ActOnItemAction(
    private val onReadWork: (Long) -> Unit,
    private val onPlayWork: (Long, HomeContentAction) -> Unit,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val onWork: (Long) -> Unit,
    private val onFundCampaign: (Long) -> Unit,
) : (HomeItem, HomeContentAction) -> Unit {
    /**
     * Forwards the stored values in constructor order, then appends the item and action.
     */
    override fun invoke(item: HomeItem, action: HomeContentAction) =
        actOnItem(
            onReadWork,
            onPlayWork,
            context,
            scope,
            snackbar,
            onWork,
            onFundCampaign,
            item,
            action,
        )
}
