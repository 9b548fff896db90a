/*
 * Bundles two navigation callbacks with a context, coroutine scope and snackbar into a
 * one-argument item callback. Each call passes all of them, with the item, to openItem.
 */
package ru.dorvolia.android.ui.home

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.android.data.home.HomeItem

internal class OpenItem(
    private val onWork: (Long) -> Unit,
    private val onFundCampaign: (Long) -> Unit,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : (HomeItem) -> Unit {
    override fun invoke(item: HomeItem) {
    openItem(onWork, onFundCampaign, context, scope, snackbar, item)
    }
}
