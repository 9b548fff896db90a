/*
 * Drives the home screen: it loads the home blocks and, once they succeed, fetches the feed,
 * promoted slides, topics and the campaign catalog in parallel, writing every result into one
 * HomeUiState flow. Each full reload bumps a generation counter that every launched coroutine
 * captures and checks before writing, so results from an earlier load are dropped. The campaign
 * catalog also carries its own request id, so a newer sort or retry wins over an older one within
 * the same generation. Detailed media descriptions travel a separate path: requests go through a
 * bounded worker queue into a second flow keyed by item id. Loading begins only through
 * networkChanged, entered, checkConnection or refresh; the paging and retry methods depend on a
 * home load having run first.
 */
package ru.dorvolia.android.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.analytics.AnalyticsScreen
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.home.HomeApi
import ru.dorvolia.android.data.home.HomeBlock
import ru.dorvolia.android.data.home.HomeFundSort
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.home.HomePublicationSection
import ru.dorvolia.android.data.home.randomHomeCampaigns
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.NetworkStatus
import ru.dorvolia.android.data.storage.LatestWriteQueue
import ru.dorvolia.android.data.storage.appendCardWindow
import ru.dorvolia.android.data.work.WorkApi

class HomeViewModel(
    internal val api: HomeApi = HomeApi(),
    internal val works: WorkApi = WorkApi(),
) : ViewModel() {
    private val mutableState = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = mutableState.asStateFlow()
    /**
     * Descriptions keyed by the full item id, such as "media:42", capped at 24 entries of at most
     * 2400 characters each.
     */
    private val mutableDescriptions = MutableStateFlow<Map<String, String>>(emptyMap())
    val detailedDescriptions: StateFlow<Map<String, String>> = mutableDescriptions.asStateFlow()
    /**
     * Ids queued or in flight, so the same item is not submitted twice; entries are removed when
     * the worker finishes or when the queue reports the work id as discarded.
     */
    private val descriptionRequests = linkedSetOf<String>()
    /**
     * Workers receive the numeric work id, so the "media:" key is rebuilt from it here and in the
     * discard callback.
     */
    private val descriptionQueue = LatestWriteQueue<String, Long>(
        scope = viewModelScope,
        capacity = 24,
        workers = 2,
        discarded = { descriptionRequests.remove("media:$it") },
    ) { workId ->
        val key = "media:$workId"
        // The finally block frees the in-flight marker even when the fetch fails or the
        // description is blank, so the item can be requested again later.
        try {
            val result = safely { works.fetchDetails(workId) }
            // A failure, a missing description or a blank one all become an empty string and leave
            // the map unchanged.
            val value = (result as? ApiResult.Success)?.value?.description?.trim().orEmpty()
            if (value.isNotBlank()) {
                mutableDescriptions.value = mutableDescriptions.value
                    .toMutableMap()
                    .apply {
                        this[key] = value.take(2400)
                        // toMutableMap keeps insertion order, so keys.first() is the oldest stored
                        // description; storing a 25th one evicts the earliest.
                        if (size > 24) remove(keys.first())
                    }
            }
        } finally {
            descriptionRequests.remove(key)
        }
    }
    /**
     * Incremented only by loadHome; coroutines compare it with the value they captured and return
     * without writing if a newer reload has started.
     */
    private var generation = 0
    private var homeRequest: Job? = null
    /**
     * Incremented on every campaign load so that loadFund can ignore any response that is not the
     * most recent request.
     */
    private var fundRequest = 0
    private var fundJob: Job? = null
    private var slidesRequest: Job? = null
    private var topicsRequest: Job? = null
    /**
     * Once slides succeed they are never fetched again, not even by loadHome or refresh.
     */
    private var slidesLoaded = false
    /**
     * Paging position of the main feed, reset by loadHome and advanced by loadFeed.
     */
    private var nextOffset = 0
    private var nextCursor: String? = null
    private var started = false
    private var networkStatus = NetworkStatus.UNKNOWN

    fun networkChanged(value: NetworkStatus) {
        networkStatus = value
        // Before the first load, any status change starts one. After that, the change triggers a
        // reload only when the device is ONLINE and shouldRetryHome accepts the current connection
        // state.
        if (started && (value != NetworkStatus.ONLINE || !shouldRetryHome(mutableState.value.connection))) return
        checkConnection()
    }

    // Заново перемешиваем уже загруженный каталог сборов при сортировке по умолчанию.
    fun entered() {
        val current = mutableState.value
        // Reshuffling happens only for the default sort over a loaded catalog; bumping
        // fundRevision signals that the list changed.
        if (current.fundLoaded && current.fundSort == HomeFundSort.Default) {
            mutableState.value = current.copy(
                fundItems = current.fundItems.randomHomeCampaigns(),
                fundRevision = current.fundRevision + 1,
            )
        }
        checkConnection()
    }

    fun checkConnection(forceReload: Boolean = false) {
        // A home request already in flight blocks every call, including a forced one. Otherwise,
        // after the first start, a reload happens only when it is forced or shouldRetryHome allows
        // it.
        if (
            homeRequest?.isActive == true ||
            (started && !forceReload && !shouldRetryHome(mutableState.value.connection))
        ) return
        started = true
        loadHome()
    }

    fun refresh() {
        checkConnection(forceReload = true)
    }

    /**
     * Clears the feed, fund and read failures and marks every section as loading before the
     * request, so the UI never mixes old and new data. Loaded slides and topics are kept.
     */
    private fun loadHome() {
        generation += 1
        // Slide and topic jobs from the previous generation are cancelled here. Feed and
        // publication jobs are not; the generation check discards their results instead.
        slidesRequest?.cancel()
        topicsRequest?.cancel()
        topicsRequest = null
        val requestGeneration = generation
        nextOffset = 0
        nextCursor = null
        mutableState.value = mutableState.value.copy(
            connection = if (mutableState.value.connection == HomeConnection.ONLINE) {
                HomeConnection.ONLINE
            } else {
                HomeConnection.CHECKING
            },
            slidesLoading = !slidesLoaded,
            slidesError = null,
            topicsLoading = false,
            financials = emptyMap(),
            fundItems = emptyList(),
            fundLoaded = false,
            blocksLoading = true,
            feedLoading = true,
            fundLoading = true,
            blocksError = null,
            feedError = null,
            fundError = null,
            hasMore = true,
            readFailures = emptyMap(),
        )
        homeRequest = viewModelScope.launch {
            var result = safely { api.home() }
            // Если политика требует подтвердить ошибку, повторяем запрос один раз.
            val status = networkStatus
            if (
                result is ApiResult.Failure
                && shouldConfirmHomeFailure(mutableState.value.connection, result)
            ) {
                // Happens at most once: a second failure is reported as is.
                delay(1_000)
                result = safely { api.home() }
            }
            // If another loadHome ran during the request or the delay, this result is stale and
            // must not overwrite the newer state.
            if (requestGeneration != generation) return@launch
            homeRequest = null
            // On failure every section stops loading, because no section request will be started
            // for this generation.
            mutableState.value = when (val value = result) {
                is ApiResult.Success -> mutableState.value.copy(
                    connection = HomeConnection.ONLINE,
                    blocks = value.value.blocks,
                    publications = value.value.blocks.initialPublications(),
                    blocksLoading = false,
                    blocksError = null,
                    partial = value.value.partial,
                )
                is ApiResult.Failure -> mutableState.value.copy(
                    connection = homeFailureConnection(
                        previous = mutableState.value.connection,
                        failure = value,
                        beforeConfirmation = status,
                        latest = networkStatus,
                    ),
                    slidesLoading = false,
                    blocksLoading = false,
                    feedLoading = false,
                    fundLoading = false,
                    blocksError = value.message,
                )
            }
            // Sections are fetched only after the home blocks succeed, because the topics decision
            // and the publication pages depend on those blocks.
            if (result is ApiResult.Success) {
                loadHomeSections(requestGeneration)
            }
        }
    }

    private fun loadHomeSections(requestGeneration: Int) {
        // Лента, слайды, темы и фонд загружаются параллельно.
        viewModelScope.launch { loadFeed(requestGeneration, initial = true) }
        loadSlides(requestGeneration)
        // Темы загружаем только при непустом блоке bible.
        if (mutableState.value.blocks.any { it.id == "bible" && it.state != "empty" }) loadTopics(requestGeneration)
        // Raising the counter makes any catalog response still in flight from an earlier sort or
        // retry stale.
        fundRequest += 1
        startFundLoad(requestGeneration, fundRequest, mutableState.value.fundSort)
    }

    fun retryTopics() {
        // A retry is allowed only while online and after a recorded topics failure, so it cannot
        // start a topics load the home flow never requested.
        if (
            mutableState.value.connection == HomeConnection.ONLINE &&
            mutableState.value.readFailures.containsKey(HomeReadArea.TOPICS)
        ) {
            loadTopics(generation)
        }
    }

    private fun loadTopics(requestGeneration: Int) {
        // A request already running is left alone rather than restarted.
        if (topicsRequest?.isActive == true) return
        mutableState.value = mutableState.value.copy(
            topicsLoading = true,
            readFailures = mutableState.value.readFailures - HomeReadArea.TOPICS,
        )
        topicsRequest = viewModelScope.launch {
            val result = safely { api.topics() }
            if (requestGeneration != generation) return@launch
            topicsRequest = null
            mutableState.value = when (result) {
                is ApiResult.Success -> mutableState.value.copy(topics = result.value, topicsLoading = false)
                is ApiResult.Failure -> mutableState.value.copy(
                    topicsLoading = false,
                    readFailures = mutableState.value.readFailures + (HomeReadArea.TOPICS to result),
                )
            }
        }
    }

    fun retrySlides() {
        if (slidesLoaded) return
        if (slidesRequest?.isActive == true) return
        loadSlides(generation)
    }

    private fun loadSlides(requestGeneration: Int) {
        if (slidesLoaded) return
        // Unlike topics, a running slide request is cancelled and replaced.
        slidesRequest?.cancel()
        mutableState.value = mutableState.value.copy(
            slidesLoading = true,
            slidesError = null,
            readFailures = mutableState.value.readFailures - HomeReadArea.SLIDES,
        )
        slidesRequest = viewModelScope.launch {
            val result = safely { api.promotedSlides() }
            if (requestGeneration != generation) return@launch
            mutableState.value = when (result) {
                is ApiResult.Success -> {
                    slidesLoaded = true
                    mutableState.value.copy(slides = result.value, slidesLoading = false)
                }
                is ApiResult.Failure -> mutableState.value.copy(
                    slidesLoading = false,
                    slidesError = result.message,
                    readFailures = mutableState.value.readFailures + (HomeReadArea.SLIDES to result),
                )
            }
        }
    }

    fun retryBlocks() {
        // Since blocksLoading stays true throughout a home load, this cannot race with loadHome's
        // own block fetch.
        if (mutableState.value.blocksLoading) return
        val requestGeneration = generation
        mutableState.value = mutableState.value.copy(
            blocksLoading = true,
            blocksError = null,
            readFailures = mutableState.value.readFailures - HomeReadArea.BLOCKS,
        )
        viewModelScope.launch {
            // Only the blocks are refetched here; the feed, slides and fund are not restarted even
            // if the first load failed before reaching them.
            val result = safely { api.blocks() }
            if (requestGeneration != generation) return@launch
            mutableState.value = when (result) {
                is ApiResult.Success -> mutableState.value.copy(
                    blocks = result.value.blocks,
                    publications = result.value.blocks.initialPublications(),
                    blocksLoading = false,
                    blocksError = null,
                    partial = result.value.partial,
                )
                is ApiResult.Failure -> mutableState.value.copy(
                    blocksLoading = false,
                    blocksError = result.message,
                    readFailures = mutableState.value.readFailures + (HomeReadArea.BLOCKS to result),
                )
            }
        }
    }

    fun loadMore() {
        val current = mutableState.value
        // Paging stops while offline, while a page is loading, at the end of the feed, or after an
        // error until retryFeed clears it.
        if (
            current.connection != HomeConnection.ONLINE ||
            current.feedLoading ||
            !current.hasMore ||
            current.feedError != null
        ) return
        mutableState.value = current.copy(
            feedLoading = true,
            feedError = null,
            readFailures = current.readFailures - HomeReadArea.FEED,
        )
        val requestGeneration = generation
        viewModelScope.launch { loadFeed(requestGeneration, initial = false) }
    }

    fun retryFeed() {
        // Clearing the error first is what lets loadMore pass its guard. The other guards still
        // apply, so a failed initial feed with hasMore already false stays stuck.
        mutableState.value = mutableState.value.copy(feedError = null)
        loadMore()
    }

    fun requestMediaDescription(item: HomeItem) {
        // Only ids of the form "media:<positive number>" qualify; "media:42" submits work id 42,
        // while "media:0" or "media:abc" are ignored.
        if (item.section != "media" || !item.id.startsWith("media:")) return
        val workId = item.id.removePrefix("media:").toLongOrNull()?.takeIf { it > 0L } ?: return
        // Items that are already queued, or that already have a stored description, are skipped.
        if (item.id !in descriptionRequests && item.id !in mutableDescriptions.value) {
            descriptionRequests += item.id
            descriptionQueue.submit(item.id, workId)
        }
    }

    fun selectFundSort(sort: HomeFundSort) {
        AppTelemetry.track(
            AnalyticsEvent.CATALOG_CHANGE,
            AnalyticsProperties(
                screen = AnalyticsScreen.HOME,
                content = AnalyticsContent.CAMPAIGN,
                action = AnalyticsAction.SORT,
            ),
        )
        // Clearing the catalog and bumping fundRevision before the request means the UI shows an
        // empty loading list rather than items in the previous order.
        val request = fundRequest + 1
        fundRequest = request
        mutableState.value = mutableState.value.copy(
            fundSort = sort,
            fundLoaded = false,
            financials = emptyMap(),
            fundItems = emptyList(),
            fundRevision = mutableState.value.fundRevision + 1,
            fundLoading = true,
            fundError = null,
        )
        startFundLoad(generation, request, sort)
    }

    fun retryFinancials() {
        // Keeps the current sort and the items already shown, and only flags the catalog as
        // loading again.
        val request = fundRequest + 1
        fundRequest = request
        val requestGeneration = generation
        mutableState.value = mutableState.value.copy(
            fundRevision = mutableState.value.fundRevision + 1,
            fundLoading = true,
            fundError = null,
        )
        startFundLoad(requestGeneration, request, mutableState.value.fundSort)
    }

    fun loadMorePublications(section: HomePublicationSection) {
        val current = mutableState.value
        if (current.connection != HomeConnection.ONLINE) return
        // Sections absent from the map are skipped here; only blocks that were "ready" on the last
        // home or blocks load have a page.
        val page = current.publications[section] ?: return
        if (page.loading || !page.hasMore) return
        mutableState.value = current.copy(
            publications = current.publications + (section to page.copy(loading = true, error = null, failure = null)),
        )
        // Only a full reload invalidates this request; a second call for the same section is
        // blocked by page.loading.
        val token = generation
        viewModelScope.launch {
            val result = safely { api.publications(section, page.nextOffset) }
            if (token != generation) return@launch
            // The page is reread after the request, so items appended meanwhile are kept and the
            // duplicate check runs against the latest list.
            val currentPage = mutableState.value.publications[section] ?: return@launch
            val updated = when (result) {
                is ApiResult.Success -> {
                    // Исключаем элементы, уже загруженные на этой странице.
                    val known = currentPage.items.mapTo(hashSetOf()) { it.id }
                    // add returns false for ids already present, which drops items already on the
                    // page as well as repeats within this response.
                    val fresh = result.value.items.filter { known.add(it.id) }
                    currentPage.copy(
                        items = appendCardWindow(currentPage.items, fresh) { it.id },
                        hasMore = result.value.hasMore && result.value.items.isNotEmpty(),
                        // Без nextOffset от сервера сдвигаем offset на число полученных элементов.
                        nextOffset = result.value.nextOffset ?: (page.nextOffset + result.value.items.size),
                        loading = false,
                    )
                }
                is ApiResult.Failure -> currentPage.copy(
                    loading = false,
                    error = result.message,
                    failure = result,
                )
            }
            val freshState = mutableState.value
            mutableState.value = freshState.copy(
                publications = freshState.publications + (section to updated),
            )
        }
    }

    /**
     * Clears only the fund read failure and replaces any running catalog job. The callers have
     * already set fundLoading and the request id.
     */
    private fun startFundLoad(
        requestGeneration: Int,
        requestId: Int,
        sort: HomeFundSort,
    ) {
        mutableState.value = mutableState.value.copy(
            readFailures = mutableState.value.readFailures - HomeReadArea.FUND,
        )
        // Cancelling the previous job is paired with the request id check in loadFund, which
        // catches a response that finishes before the cancellation takes effect.
        fundJob?.cancel()
        fundJob = viewModelScope.launch {
            loadFund(requestGeneration, requestId, sort)
        }
    }

    private suspend fun loadFund(
        requestGeneration: Int,
        requestId: Int,
        sort: HomeFundSort,
    ) {
        // Все сборы загружаются одним запросом.
        val result = safely { api.allCampaigns(sort) }
        // Both counters must match. If two sort changes produce requests 3 and 4, a late response
        // to request 3 is ignored.
        if (requestGeneration != generation || requestId != fundRequest) return
        mutableState.value = when (result) {
            is ApiResult.Success -> mutableState.value.copy(
                financials = result.value.financials,
                fundItems = result.value.items,
                fundLoaded = true,
                fundLoading = false,
                fundError = null,
            )
            is ApiResult.Failure -> mutableState.value.copy(
                fundLoaded = false,
                fundLoading = false,
                fundError = result.message,
                readFailures = mutableState.value.readFailures + (HomeReadArea.FUND to result),
            )
        }
    }

    /**
     * Builds one page per publication section from the first block whose id matches the section's
     * apiValue and whose state is "ready". The next offset starts at the number of items already
     * received.
     */
    private fun List<HomeBlock>.initialPublications(): Map<HomePublicationSection, HomePublicationPage> =
        HomePublicationSection.entries.mapNotNull { section ->
            val block = firstOrNull { it.id == section.apiValue && it.state == "ready" }
            block?.let {
                section to HomePublicationPage(
                    items = it.items,
                    hasMore = it.hasMore,
                    nextOffset = it.items.size,
                )
            }
        }.toMap()

    private suspend fun loadFeed(requestGeneration: Int, initial: Boolean) {
        // An initial load always starts from offset 0 with no cursor; later pages send the stored
        // offset and cursor.
        val result = safely { api.feed(offset = if (initial) 0 else nextOffset, cursor = nextCursor.takeUnless { initial }) }
        if (requestGeneration != generation) return
        mutableState.value = when (result) {
            is ApiResult.Success -> {
                // An initial load replaces the feed; later pages append to it and skip ids already
                // shown.
                val previous = if (initial) emptyList() else mutableState.value.feed
                val knownIds = previous.mapTo(hashSetOf()) { it.id }
                val freshItems = result.value.items.filter { knownIds.add(it.id) }
                // Без nextOffset от сервера сдвигаем offset на число полученных элементов.
                nextOffset = result.value.nextOffset ?: ((if (initial) 0 else nextOffset) + result.value.items.size)
                nextCursor = result.value.nextCursor
                mutableState.value.copy(
                    feed = appendHomeFeedWindow(previous, freshItems),
                    feedLoading = false,
                    feedError = null,
                    feedPartial = result.value.partial,
                    // Пустая страница означает достижение конца даже при ошибочно
                    // оставшемся `hasMore=true`.
                    hasMore = result.value.hasMore && result.value.items.isNotEmpty(),
                )
            }
            is ApiResult.Failure -> mutableState.value.copy(
                feedLoading = false,
                feedError = result.message,
                readFailures = mutableState.value.readFailures + (HomeReadArea.FEED to result),
            )
        }
    }

    /**
     * Converts any exception thrown by a request into ApiResult.Failure with a fixed message.
     * Cancellation is rethrown so that cancelled jobs stop; kotlinx's CancellationException is the
     * same JVM class as the one imported here.
     */
    private suspend fun <T> safely(block: suspend () -> ApiResult<T>): ApiResult<T> = try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // Любой сбой запроса или разбора ответа превращается в Failure; отмена пробрасывается дальше.
        ApiResult.Failure("Не удалось обработать ответ сервера.")
    }
}
