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

/**
 * Renders one grid row of a lazy list; every entry in items must itself be a List, since Content
 * casts it.
 */
internal class HomeGridItemContent(
    private val items: List<Any>,
    private val homeViewModel: HomeViewModel,
    private val layout: HomeLayout,
    private val onReadWork: (HomeWork, String?) -> Unit,
    private val context: Context,
    private val scope: CoroutineScope,
    private val onWork: (String) -> Unit,
    private val onFundCampaign: (Int) -> Unit,
    private val onPlayWork: (PlayableMedia, String?) -> Unit,
    private val detailedDescriptions: State<Map<String, Boolean>>,
    private val snackbar: SnackbarHostState
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // A non-list entry at index throws ClassCastException here.
        val row = items[index] as List<*>
        Box(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp),
            contentAlignment = Alignment.TopStart
        ) {
            HomeGridRow(
                row = row,
                layout = layout,
                detailedDescriptions = detailedDescriptions.value,
                onToggleDescriptionMode = remember(homeViewModel) { homeViewModel::toggleDescriptionMode },
                onPlayWork = remember(onReadWork, context, scope, onWork, onFundCampaign, onPlayWork) {
                    { work, resume -> onPlayWork(work, resume) }
                },
                onReadTape = remember(onWork, onFundCampaign, context, scope) {
                    { tape -> openHomePublicationLink(tape.detailHref, context, scope, snackbar, onWork, onFundCampaign) }
                },
                trailingEmptySlots = row.size
            )
        }
    }
}
