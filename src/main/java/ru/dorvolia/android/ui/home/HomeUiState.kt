/*
 * Holds one immutable snapshot of the home screen. Blocks, slides, feed and the fund list each
 * keep their own data, loading flag and error text, so one section can fail or load while others
 * show content. Failures are also kept per read area as ApiResult.Failure values.
 */
package ru.dorvolia.android.ui.home

import ru.dorvolia.android.data.home.HomeBlock
import ru.dorvolia.android.data.home.HomeFinancial
import ru.dorvolia.android.data.home.HomeFundSort
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.home.HomePublicationSection
import ru.dorvolia.android.data.home.HomeSlide
import ru.dorvolia.android.data.media.MediaTopic
import ru.dorvolia.android.data.network.ApiResult

/**
 * Defaults describe the first render: connection is still CHECKING; blocks, slides, feed and fund
 * are marked loading with no errors; topics are not loading; hasMore starts true and fundRevision
 * at 0. As a data class, it is changed by copy, which leaves every unnamed field as it was.
 */
data class HomeUiState(
    val connection: HomeConnection = HomeConnection.CHECKING,
    val blocks: List<HomeBlock> = emptyList(),
    val slides: List<HomeSlide> = emptyList(),
    val slidesLoading: Boolean = true,
    val slidesError: String? = null,
    val topics: List<MediaTopic> = emptyList(),
    val topicsLoading: Boolean = false,
    val feed: List<HomeItem> = emptyList(),
    val financials: Map<String, HomeFinancial> = emptyMap(),
    val fundItems: List<HomeItem> = emptyList(),
    val fundLoaded: Boolean = false,
    val fundSort: HomeFundSort = HomeFundSort.Default,
    val fundRevision: Int = 0,
    val publications: Map<HomePublicationSection, HomePublicationPage> = emptyMap(),
    val blocksLoading: Boolean = true,
    val feedLoading: Boolean = true,
    val fundLoading: Boolean = true,
    val blocksError: String? = null,
    val feedError: String? = null,
    val fundError: String? = null,
    val partial: Boolean = false,
    val feedPartial: Boolean = false,
    val hasMore: Boolean = true,
    val readFailures: Map<HomeReadArea, ApiResult.Failure> = emptyMap(),
)
