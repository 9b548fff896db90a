/*
 * Builds the publication catalog screen: it gets a PublicationCatalogViewModel for the given kind
 * and initial filter, collects its state with lifecycle awareness, and sends back presses,
 * retries, filter choices and article taps to the model or SiteLinks.
 */
package ru.dorvolia.android.ui.content

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.dorvolia.android.data.content.PublicationFilter
import ru.dorvolia.android.data.content.PublicationKind
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.network.RetryOnConnection

@Composable
fun PublicationCatalogScreen(
    kind: PublicationKind,
    initialFilter: PublicationFilter?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The key joins kind.api with the initial filter, so each combination gets its own model
    // instead of reusing one built for another kind or filter.
    val model = viewModel<PublicationCatalogViewModel>(
        key = "publications:${kind.api}:$initialFilter",
        factory = remember(kind, initialFilter) {
            // Remembered per kind and filter; the factory is consulted only when no model exists
            // yet under the key.
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return PublicationCatalogViewModel(kind, initialFilter = initialFilter) as T
                }
            }
        },
    )
    val state by model.state.collectAsStateWithLifecycle()
    // Page-load and taxonomy failures get separate retry hooks; this one is keyed on kind and the
    // current filter and reruns loadMore(true).
    RetryOnConnection(state.failure, state.loading, key = kind to state.filter) { model.loadMore(true) }
    RetryOnConnection(state.taxonomyFailure, key = kind) { model.retryTaxonomy() }
    BackHandler(onBack = onBack)
    PublicationCatalogContent(
        kind = kind,
        state = state,
        onBack = onBack,
        onSelect = model::select,
        onRetryTaxonomy = model::retryTaxonomy,
        onRetry = { model.loadMore(true) },
        onLoadMore = { model.loadMore(true) },
        onArticle = { item -> SiteLinks.open(context, item.webUrl) },
    )
}
