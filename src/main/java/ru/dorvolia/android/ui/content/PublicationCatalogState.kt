/*
 * Holds one immutable snapshot of the catalog screen: loaded items, taxonomy, active filter and
 * paging position, with separate message and failure fields for page loads and for the taxonomy.
 */
package ru.dorvolia.android.ui.content

import ru.dorvolia.android.data.content.PublicationFilter
import ru.dorvolia.android.data.content.PublicationTaxonomy
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.network.ApiResult

data class PublicationCatalogState(
    val items: List<HomeItem> = emptyList(),
    val taxonomy: PublicationTaxonomy? = null,
    val filter: PublicationFilter? = null,
    val loading: Boolean = true,
    val error: String? = null,
    val taxonomyError: String? = null,
    val hasMore: Boolean = false,
    val nextOffset: Int = 0,
    val failure: ApiResult.Failure? = null,
    val taxonomyFailure: ApiResult.Failure? = null,
)
