/*
 * Declares the two suspend catalog calls, rubric lists per kind and offset-paged items with an
 * optional filter.
 */
package ru.dorvolia.android.data.content

import ru.dorvolia.android.data.home.HomeFeedPage
import ru.dorvolia.android.data.network.ApiResult

interface PublicationCatalogGateway {
    suspend fun page(
        kind: PublicationKind,
        filter: PublicationFilter?,
        offset: Int
    ): ApiResult<HomeFeedPage>

    suspend fun taxonomy(kind: PublicationKind): ApiResult<PublicationTaxonomy>
}
