/*
 * Packs the home screen's navigation callbacks, context, coroutine scope and snackbar into one
 * object that can be called with an item and an action. Each call hands all of them, plus that
 * pair, to actOnItem in the same order.
 */
package ru.dorvolia.android.ui.home

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.android.data.home.HomeItem

internal class ActOnItem(
    private val onReadWork: (Long) -> Unit,
    private val onPlayWork: (Long, HomeContentAction) -> Unit,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val onWork: (Long) -> Unit,
    private val onFundCampaign: (Long) -> Unit,
) : (HomeItem, HomeContentAction) -> Unit {
    override fun invoke(item: HomeItem, action: HomeContentAction) {
    actOnItem(onReadWork, onPlayWork, context, scope, snackbar, onWork, onFundCampaign, item, action)
    }
}
