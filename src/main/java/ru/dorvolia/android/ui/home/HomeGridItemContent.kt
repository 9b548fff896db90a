/*
 * Renders one row of the home grid inside a lazy list. The entry at the given index is read as a
 * list of HomeItem and passed to HomeGridRow together with callbacks built from the navigation
 * lambdas, view model, context, coroutine scope and snackbar held by the class. Each callback
 * object is wrapped in remember, so recomposition reuses it while its keys are unchanged.
 */
package ru.dorvolia.android.ui.home

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.android.data.home.HomeItem

internal class HomeGridItemContent(
    private val items: List<Any>,
    private val homeViewModel: HomeViewModel,
    private val layout: HomeLayout,
    private val onReadWork: (Long) -> Unit,
    private val context: Context,
    private val scope: CoroutineScope,
    private val onWork: (Long) -> Unit,
    private val onFundCampaign: (Long) -> Unit,
    private val onPlayWork: (Long, HomeContentAction) -> Unit,
    private val detailedDescriptions: State<Map<String, String>>,
    private val snackbar: SnackbarHostState
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Only the List part of this cast is checked at runtime, so an element that is not a
        // HomeItem fails later, where it is read, rather than here.
        @Suppress("UNCHECKED_CAST")
        val row = items[index] as List<HomeItem>
        Box(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Reading detailedDescriptions.value here subscribes this composable to that state, so
            // a new description map recomposes the row.
            HomeGridRow(
                items = row,
                layout = layout,
                detailedDescriptions = detailedDescriptions.value,
                onNeedDescription = remember(homeViewModel) { RequestMediaDescription(homeViewModel) },
                onContentAction = remember(onReadWork, context, scope, onWork, onFundCampaign, onPlayWork) {
                    ActOnItem(onReadWork, onPlayWork, context, scope, snackbar, onWork, onFundCampaign)
                },
                onItem = remember(onWork, onFundCampaign, context, scope) {
                    OpenItem(onWork, onFundCampaign, context, scope, snackbar)
                },
            )
        }
    }
}
