/*
 * Drives a media catalog screen by keeping one MediaCatalogState in a StateFlow and replacing it
 * with a copy on every user action, then launching network loads in viewModelScope. Overview
 * rails, categories, authors, topics, item pages, site routes and fund promotions each have their
 * own loading, error and failure fields, set before a request and cleared when it returns.
 * Generation counters (pageGeneration, overviewGeneration, authorsGeneration) are bumped by
 * navigation so that results from older coroutines are dropped. bindAuth attaches the session
 * manager; until then the owner key is "guest" and overview and category requests call the API
 * directly. The requests launched here go through safe.
 */
package ru.dorvolia.android.ui.media

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsChoice
import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.analytics.AnalyticsScreen
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.auth.AuthSessionManager
import ru.dorvolia.android.data.fund.FundApi
import ru.dorvolia.android.data.fund.FundCampaign
import ru.dorvolia.android.data.media.MediaAuthor
import ru.dorvolia.android.data.media.MediaAuthorSort
import ru.dorvolia.android.data.media.MediaCatalogApi
import ru.dorvolia.android.data.media.MediaCatalogRail
import ru.dorvolia.android.data.media.MediaCategory
import ru.dorvolia.android.data.media.MediaContinueStore
import ru.dorvolia.android.data.media.MediaSiteRoute
import ru.dorvolia.android.data.media.MediaSort
import ru.dorvolia.android.data.media.MediaTopic
import ru.dorvolia.android.data.media.MediaView
import ru.dorvolia.android.data.network.ApiResult
import kotlin.random.Random

/**
 * The constructor defaults build real API clients; with a null continueStore there is no timestamp
 * collection, no store-based cutoff, no waiting before the overview loads, and clearContinue only
 * changes the state.
 */
class MediaCatalogViewModel(
    internal val api: MediaCatalogApi = MediaCatalogApi(),
    internal val continueStore: MediaContinueStore? = null,
    internal val fundApi: FundApi = FundApi(),
) : ViewModel() {
    /**
     * Every change is a copy of the current value, so each navigation method must list every field
     * it resets; a field that is left out keeps its old value.
     */
    internal val mutableState = MutableStateFlow(MediaCatalogState())
    val state: StateFlow<MediaCatalogState> = mutableState.asStateFlow()
    /**
     * A random integer from 0 to 23, picked once when the view model is created and fixed for its
     * lifetime.
     */
    val promotionStart: Int = Random.nextInt(24)

    /**
     * Stays null until bindAuth runs; after that every bindAuth call replaces it, even when the
     * owner generation is unchanged.
     */
    internal var auth: AuthSessionManager? = null
    /**
     * Null before the first bindAuth, so the first binding always resets the owner-dependent
     * state.
     */
    private var boundOwnerGeneration: Long? = null
    /**
     * Bumped by each navigation that makes loaded or loading item pages obsolete; loadPage and
     * openSiteRoute capture it and compare it when their result arrives.
     */
    internal var pageGeneration = 0
    /**
     * Compared with the value captured by the running overview coroutine; refreshOverview is the
     * only place that bumps it.
     */
    private var overviewGeneration = 0
    private var overviewJob: Job? = null
    /**
     * Bumped only by selectAuthorSort; loadAuthors captures it without bumping, because
     * authorsLoading already prevents two list loads at once.
     */
    private var authorsGeneration = 0
    private var authorsJob: Job? = null
    /**
     * Set before the promotion request starts, so promotions are fetched at most once per instance
     * even if the request fails or the owner changes.
     */
    private var promotionRequested = false

    init {
        // The collector runs in viewModelScope for as long as the view model lives and receives
        // every emission of the continue store's state.
        continueStore?.let { store ->
            viewModelScope.launch {
                store.state.collect(ContinueTimestampCollector(this@MediaCatalogViewModel))
            }
        }
    }

    /**
     * The owner id of the bound session, or "guest" when there is no manager, no session state or
     * no owner id.
     */
    internal fun ownerKey(): String = auth?.state?.value?.ownerId ?: "guest"

    /**
     * Records a clear-before timestamp for the current owner. Only the continue view loses its
     * list: for example, with view CONTINUE the items, next offset, loading flag and error are
     * reset and the page generation moves on so an in-flight page is dropped, while any other view
     * keeps all four values.
     */
    fun clearContinue() {
        val now = System.currentTimeMillis()
        val current = mutableState.value
        if (current.view == MediaView.CONTINUE) pageGeneration += 1
        mutableState.value = current.copy(
            continueClearedBefore = now,
            items = if (current.view == MediaView.CONTINUE) emptyList() else current.items,
            nextOffset = if (current.view == MediaView.CONTINUE) null else current.nextOffset,
            pageLoading = if (current.view == MediaView.CONTINUE) false else current.pageLoading,
            pageError = if (current.view != MediaView.CONTINUE) current.pageError else null,
        )
        // The store is told about the same timestamp that was written into the state, so both use
        // the same cutoff.
        continueStore?.clear(ownerKey(), now)
    }

    /**
     * Binding again with the same ownerGeneration only swaps the manager. For example, bindAuth(m,
     * 1) followed by bindAuth(m, 1) resets nothing, while a later bindAuth(m, 2) clears the rails,
     * reads the new owner's cutoff and reloads.
     */
    fun bindAuth(manager: AuthSessionManager, ownerGeneration: Long) {
        auth = manager
        if (boundOwnerGeneration != ownerGeneration) {
            boundOwnerGeneration = ownerGeneration
            // The cutoff is looked up in the store's current map under the new owner key and falls
            // back to 0 when that owner has no entry.
            mutableState.value = mutableState.value.copy(
                rails = emptyList(),
                continueClearedBefore = continueStore?.state?.value?.get(ownerKey()) ?: 0L,
            )
            // This runs only after the new owner's cutoff is in the state, so the reloaded
            // continue page starts from the new owner's snapshot.
            if (mutableState.value.view == MediaView.CONTINUE) loadFirstPage()
            refreshOverview()
        }
        if (!promotionRequested) {
            promotionRequested = true
            viewModelScope.launch {
                // Only campaigns that pass canDonate are kept; a failure is ignored and leaves the
                // previous promotion list in place.
                when (val result = safe { manager.withFreshSession { fetchPersonCampaigns() } }) {
                    is ApiResult.Success -> mutableState.value = mutableState.value.copy(
                        fundPromotions = result.value.items.filter(FundCampaign::canDonate),
                    )
                    is ApiResult.Failure -> Unit
                }
            }
        }
    }

    /**
     * Marks the rails as loading, cancels any earlier overview job and starts a new one tagged
     * with a fresh generation; the old rails stay visible until the result replaces them.
     */
    fun refreshOverview() {
        mutableState.value = mutableState.value.copy(
            railsLoading = true,
            railsError = null,
            railsFailure = null,
        )
        val generation = ++overviewGeneration
        overviewJob?.cancel()
        overviewJob = viewModelScope.launch {
            // Wait until the continue store has loaded before fetching.
            continueStore?.awaitLoaded()
            // With no bound session the overview is requested directly, without withFreshSession.
            when (val result = safe { auth?.withFreshSession { refreshOverviewResult(this@MediaCatalogViewModel) } ?: refreshOverviewResult(this@MediaCatalogViewModel) }) {
                is ApiResult.Success -> {
                    // A superseded call can still reach this point if it finished before the
                    // cancel took effect; the generation check keeps its rails out of the state.
                    if (generation != overviewGeneration) return@launch
                    mutableState.value = mutableState.value.copy(
                        rails = result.value,
                        railsLoading = false,
                        railsError = null,
                    )
                }
                is ApiResult.Failure -> {
                    if (generation != overviewGeneration) return@launch
                    mutableState.value = mutableState.value.copy(
                        railsError = result.message,
                        railsLoading = false,
                        railsFailure = result,
                    )
                }
            }
        }
    }

    /**
     * Does nothing while a load is running, and also when categories are already loaded unless
     * force is true. No generation is kept, so a result that comes back late is still applied.
     */
    fun loadCategories(force: Boolean = false) {
        val current = mutableState.value
        if (current.categoriesLoading || (!force && current.categories.isNotEmpty())) return
        mutableState.value = current.copy(
            categoriesLoading = true,
            categoriesError = null,
            categoriesFailure = null,
        )
        viewModelScope.launch {
            // With no bound session the categories are requested directly.
            when (val result = safe { auth?.withFreshSession(api::categories) ?: api.categories() }) {
                is ApiResult.Success -> mutableState.value = mutableState.value.copy(
                    categories = result.value,
                    categoriesLoading = false,
                    categoriesError = null,
                )
                is ApiResult.Failure -> mutableState.value = mutableState.value.copy(
                    categoriesError = result.message,
                    categoriesLoading = false,
                    categoriesFailure = result,
                )
            }
        }
    }

    /**
     * The public entry always uses the material "all".
     */
    fun selectView(view: MediaView) {
        selectView(view, "all")
    }

    /**
     * Returns early only when the view, the material and the absence of any category, author or
     * topic selection all match. For example, selectView(BOOK) while BOOK is shown with an author
     * selected still runs and clears that author. The current sort is kept.
     */
    private fun selectView(view: MediaView, material: String) {
        val current = mutableState.value
        if (
            current.view == view && current.categoryId == null && current.authorId == null &&
            current.topicId == null && current.material == material
        ) return
        // The analytics choice is the AnalyticsChoice entry with the same name as the view, or
        // null when there is no such entry.
        AppTelemetry.track(
            AnalyticsEvent.CATALOG_CHANGE,
            AnalyticsProperties(
                screen = AnalyticsScreen.MEDIA,
                action = AnalyticsAction.VIEW,
                choice = AnalyticsChoice.entries.firstOrNull { it.name == view.name },
            ),
        )
        pageGeneration += 1
        mutableState.value = current.copy(
            siteRouteLoading = false,
            siteRouteError = null,
            view = view,
            categoryType = MediaView.ALL,
            material = material,
            authorId = null,
            author = null,
            topicId = null,
            selectedTopic = null,
            topicDetail = null,
            categoryId = null,
            category = null,
            categoryPath = emptyList(),
            childCategories = emptyList(),
            items = emptyList(),
            nextOffset = null,
            total = null,
            pageLoading = false,
            pageError = null,
        )
        // The overview and author list are loaded only when they are empty, so returning to these
        // views reuses data that is already loaded. The categories and topics loaders skip their
        // own request when a list is present.
        when (view) {
            MediaView.OVERVIEW -> if (current.rails.isEmpty()) refreshOverview()
            MediaView.CATEGORIES -> loadCategories()
            MediaView.AUTHORS -> if (current.authors.isEmpty()) loadAuthors()
            MediaView.TOPICS -> loadTopics(force = false)
            else -> loadFirstPage()
        }
    }

    /**
     * The route shares pageGeneration with item pages, so any navigation made while the URL
     * resolves makes this coroutine discard the resolved route.
     */
    fun openSiteRoute(url: String) {
        val generation = ++pageGeneration
        mutableState.value = mutableState.value.copy(
            siteRouteLoading = true,
            siteRouteError = null,
            siteRouteFailure = null,
        )
        viewModelScope.launch {
            // openSiteRouteResult receives this view model and the raw URL.
            val route = safe { openSiteRouteResult(this@MediaCatalogViewModel, url) }
            if (generation != pageGeneration) return@launch
            // The loading flag is cleared before the route is applied, so the open methods below
            // start from a state that is no longer resolving.
            mutableState.value = mutableState.value.copy(siteRouteLoading = false)
            when (route) {
                is ApiResult.Failure -> mutableState.value = mutableState.value.copy(
                    siteRouteError = route.message,
                    siteRouteFailure = route,
                )
                is ApiResult.Success -> when (val resolved = route.value) {
                    is MediaSiteRoute.Category -> openCategory(resolved.value)
                    is MediaSiteRoute.Topic -> openTopic(resolved.value)
                    is MediaSiteRoute.Author -> openAuthorId(resolved.id, "")
                    is MediaSiteRoute.Catalog -> {
                        // Apply the route's sort first; selectView does not reload an unchanged view.
                        val previousSort = mutableState.value.sort
                        // Example: the current sort is NEW, the route asks for RECOMMENDED and
                        // names the view and material already shown with nothing selected.
                        // navigationChanged is then false, selectView returns early, and the sort
                        // change is what triggers the reload.
                        val sortChanged = previousSort != resolved.sort
                        mutableState.value = mutableState.value.copy(sort = resolved.sort)
                        // This must be computed before selectView, because selectView overwrites
                        // the view, the material and the selections.
                        val navigationChanged = mutableState.value.view != resolved.view ||
                            mutableState.value.material != resolved.material ||
                            mutableState.value.categoryId != null ||
                            mutableState.value.authorId != null ||
                            mutableState.value.topicId != null
                        selectView(resolved.view, resolved.material)
                        // When navigationChanged is true, selectView has already loaded whatever
                        // its view needs, so no second load is started here.
                        if (!navigationChanged && (sortChanged || mutableState.value.items.isEmpty())) loadFirstPage()
                    }
                }
            }
        }
    }

    /**
     * Maps the rail id to a view, and any unknown id falls back to ALL. For example, "music" gives
     * view AUDIO, material "music" and sort NEW, while "recommended" gives view ALL with sort
     * RECOMMENDED.
     */
    fun openRail(rail: MediaCatalogRail) {
        val catalogView = when (rail.id) {
            "continue" -> MediaView.CONTINUE
            "book" -> MediaView.BOOK
            "audio", "music" -> MediaView.AUDIO
            "video" -> MediaView.VIDEO
            else -> MediaView.ALL
        }
        // The bump drops pages that were loading for the previous view; loadFirstPage bumps the
        // counter again before it fetches.
        pageGeneration += 1
        val current = mutableState.value
        mutableState.value = current.copy(
            view = catalogView,
            sort = if (rail.id == "recommended") MediaSort.RECOMMENDED else MediaSort.NEW,
            material = if (rail.id == "music") "music" else "all",
            authorId = null,
            author = null,
            topicId = null,
            selectedTopic = null,
            topicDetail = null,
            categoryId = null,
            category = null,
            categoryPath = emptyList(),
            childCategories = emptyList(),
            items = emptyList(),
            nextOffset = null,
            total = null,
            pageLoading = false,
            pageError = null,
        )
        loadFirstPage()
    }

    /**
     * Switches to the category view with this category selected and any author or topic cleared.
     * The category path starts empty, and the first page is then loaded.
     */
    fun openCategory(category: MediaCategory) {
        AppTelemetry.track(
            AnalyticsEvent.CATALOG_CHANGE,
            AnalyticsProperties(
                screen = AnalyticsScreen.CATALOG,
                action = AnalyticsAction.FILTER,
                contentId = category.id,
            ),
        )
        pageGeneration += 1
        // The category's own children show at once; a page response replaces them with its own.
        mutableState.value = mutableState.value.copy(
            view = MediaView.CATEGORIES,
            authorId = null,
            author = null,
            topicId = null,
            selectedTopic = null,
            topicDetail = null,
            categoryId = category.id,
            category = category,
            categoryPath = emptyList(),
            childCategories = category.children,
            items = emptyList(),
            nextOffset = null,
            total = null,
            pageLoading = false,
            pageError = null,
        )
        loadFirstPage()
    }

    /**
     * Opens a category known only by [id], unless it is already selected.
     * A blank [title] falls back to a generic one.
     */
    fun openCategoryId(id: Long, title: String) {
        // Ids of zero or less, and the category already open, are ignored.
        if (id <= 0 || mutableState.value.categoryId == id) return
        openCategory(MediaCategory(id, title.ifBlank { "Каталог" }, null, null, emptyList()))
    }

    /**
     * The view is left unchanged. Because loadCategories is not forced, a category list that is
     * already loaded is reused.
     */
    fun closeCategory() {
        pageGeneration += 1
        mutableState.value = mutableState.value.copy(
            siteRouteLoading = false,
            siteRouteError = null,
            categoryId = null,
            category = null,
            categoryPath = emptyList(),
            childCategories = emptyList(),
            items = emptyList(),
            nextOffset = null,
            total = null,
            pageLoading = false,
            pageError = null,
        )
        loadCategories()
    }

    /**
     * Opening an author also resets the sort to NEW, the category type to ALL and the material to
     * "all", so that author's items load unfiltered.
     */
    fun openAuthor(author: MediaAuthor) {
        AppTelemetry.track(
            AnalyticsEvent.CONTENT_OPEN,
            AnalyticsProperties(
                content = AnalyticsContent.AUTHOR,
                contentId = author.id,
            ),
        )
        pageGeneration += 1
        mutableState.value = mutableState.value.copy(
            view = MediaView.AUTHORS,
            sort = MediaSort.NEW,
            categoryType = MediaView.ALL,
            material = "all",
            authorId = author.id,
            author = author,
            topicId = null,
            selectedTopic = null,
            topicDetail = null,
            categoryId = null,
            category = null,
            categoryPath = emptyList(),
            childCategories = emptyList(),
            items = emptyList(),
            nextOffset = null,
            total = null,
            pageLoading = false,
            pageError = null,
        )
        loadFirstPage()
    }

    /**
     * Opens an author known only by [id], unless it is already selected.
     * A blank [name] falls back to a generic one.
     */
    fun openAuthorId(id: Long, name: String) {
        // Ids of zero or less, and the author already open, are ignored.
        if (id <= 0 || mutableState.value.authorId == id) return
        openAuthor(MediaAuthor(id, name.ifBlank { "Автор" }, null, null, null, null))
    }

    /**
     * Only the selected author and its items are cleared; the loaded author list and its paging
     * offset stay as they were, so nothing is reloaded.
     */
    fun closeAuthor() {
        pageGeneration += 1
        mutableState.value = mutableState.value.copy(
            siteRouteLoading = false,
            siteRouteError = null,
            authorId = null,
            author = null,
            items = emptyList(),
            nextOffset = null,
            pageLoading = false,
            pageError = null,
        )
    }

    /**
     * Bumping the generation and cancelling the running job keeps a page of the old sort from
     * being merged into the new list.
     */
    fun selectAuthorSort(sort: MediaAuthorSort) {
        if (mutableState.value.authorSort == sort) return
        authorsGeneration += 1
        authorsJob?.cancel()
        // authorsLoading is reset to false here because loadAuthors returns early while it is
        // true; the offset is set to 0 so the new list starts from the beginning.
        mutableState.value = mutableState.value.copy(
            authors = emptyList(),
            authorSort = sort,
            authorsLoading = false,
            authorsError = null,
            nextAuthorOffset = 0,
            authorsFailure = null,
        )
        loadAuthors()
    }

    fun loadAuthors() {
        val current = mutableState.value
        // A null next offset means the last page has been reached, so nothing is requested.
        val offset = current.nextAuthorOffset ?: return
        if (current.authorsLoading) return
        mutableState.value = current.copy(
            authorsLoading = true,
            authorsError = null,
            authorsFailure = null,
        )
        val generation = authorsGeneration
        authorsJob = viewModelScope.launch {
            when (
                val result = safe {
                    // The author list is requested without the session manager, using the sort and
                    // offset from the snapshot taken above.
                    api.authors(
                        sort = current.authorSort,
                        offset = offset,
                    )
                }
            ) {
                is ApiResult.Success -> {
                    if (generation != authorsGeneration) return@launch
                    // Offset 0 replaces the list, and any other offset appends to the authors that
                    // are in the state when the result arrives.
                    val base = if (offset == 0) emptyList() else mutableState.value.authors
                    // Offset pages may overlap; keep the first occurrence of each author.
                    val seen = HashSet<Long>()
                    val authors = buildList {
                        (base + result.value.authors).forEach { author ->
                            if (seen.add(author.id)) add(author)
                        }
                    }
                    mutableState.value = mutableState.value.copy(
                        authors = authors,
                        authorsLoading = false,
                        authorsError = null,
                        nextAuthorOffset = result.value.nextOffset?.takeIf { it > offset },
                    )
                }
                is ApiResult.Failure -> {
                    if (generation != authorsGeneration) return@launch
                    mutableState.value = mutableState.value.copy(
                        authorsError = result.message,
                        authorsLoading = false,
                        authorsFailure = result,
                    )
                }
            }
        }
    }

    /**
     * Shows the topic at once with its detail empty and topicsLoading set to true, which also
     * makes loadTopics skip its request until the detail result arrives.
     */
    fun openTopic(topic: MediaTopic) {
        AppTelemetry.track(
            AnalyticsEvent.CATALOG_CHANGE,
            AnalyticsProperties(
                screen = AnalyticsScreen.CATALOG,
                action = AnalyticsAction.SECTION,
                contentId = topic.id,
            ),
        )
        pageGeneration += 1
        mutableState.value = mutableState.value.copy(
            siteRouteLoading = false,
            siteRouteError = null,
            view = MediaView.TOPICS,
            topicsLoading = true,
            topicsError = null,
            topicId = topic.id,
            selectedTopic = topic,
            topicDetail = null,
        )
        viewModelScope.launch {
            // openTopicResult receives this view model and the topic.
            when (val result = safe { openTopicResult(this@MediaCatalogViewModel, topic) }) {
                is ApiResult.Success -> if (mutableState.value.topicId == topic.id) {
                    mutableState.value = mutableState.value.copy(
                        topicDetail = result.value,
                        topicsLoading = false,
                        topicsError = null,
                    )
                }
                is ApiResult.Failure -> if (mutableState.value.topicId == topic.id) {
                    mutableState.value = mutableState.value.copy(
                        topicsError = result.message,
                        topicsLoading = false,
                        topicsFailure = result,
                    )
                }
            }
        }
    }

    /**
     * Closes the open topic and returns to the topic list.
     */
    fun closeTopic() {
        // Also drops item pages that are loading.
        pageGeneration += 1
        // topicsLoading is cleared first, so the loadTopics call below is not blocked by a detail
        // load that is still running.
        mutableState.value = mutableState.value.copy(
            siteRouteLoading = false,
            siteRouteError = null,
            topicsLoading = false,
            topicsError = null,
            topicId = null,
            selectedTopic = null,
            topicDetail = null,
            topicsFailure = null,
        )
        loadTopics(force = false)
    }

    /**
     * Follows the same rules as loadCategories: a load is blocked while one is running and skipped
     * when topics exist unless forced. Topics are always requested without the session manager.
     */
    fun loadTopics(force: Boolean = false) {
        val current = mutableState.value
        if (current.topicsLoading || (!force && current.topics.isNotEmpty())) return
        mutableState.value = current.copy(
            topicsLoading = true,
            topicsError = null,
            topicsFailure = null,
        )
        viewModelScope.launch {
            // api::topics is passed as the block for safe.
            when (val result = safe(api::topics)) {
                is ApiResult.Success -> mutableState.value = mutableState.value.copy(
                    topics = result.value,
                    topicsLoading = false,
                    topicsError = null,
                )
                is ApiResult.Failure -> mutableState.value = mutableState.value.copy(
                    topicsError = result.message,
                    topicsLoading = false,
                    topicsFailure = result,
                )
            }
        }
    }

    /**
     * Changing the sort keeps the view and every filter, and reloads the items from the first
     * page.
     */
    fun selectSort(sort: MediaSort) {
        if (sort == mutableState.value.sort) return
        AppTelemetry.track(
            AnalyticsEvent.CATALOG_CHANGE,
            AnalyticsProperties(
                screen = AnalyticsScreen.CATALOG,
                action = AnalyticsAction.SORT,
                choice = AnalyticsChoice.valueOf(sort.name),
            ),
        )
        mutableState.value = mutableState.value.copy(sort = sort)
        loadFirstPage()
    }

    /**
     * Changing the material keeps the view and the selections, and reloads the items from the
     * first page.
     */
    fun selectMaterial(material: String) {
        if (material == mutableState.value.material) return
        AppTelemetry.track(
            AnalyticsEvent.CATALOG_CHANGE,
            AnalyticsProperties(
                screen = AnalyticsScreen.CATALOG,
                action = AnalyticsAction.FILTER,
            ),
        )
        mutableState.value = mutableState.value.copy(material = material)
        loadFirstPage()
    }

    fun selectCategoryType(view: MediaView) {
        // Only the four media kinds listed are accepted as category types; any other view is
        // ignored.
        if (view !in setOf(MediaView.ALL, MediaView.AUDIO, MediaView.VIDEO, MediaView.BOOK)) return
        if (view == mutableState.value.categoryType) return
        AppTelemetry.track(
            AnalyticsEvent.CATALOG_CHANGE,
            AnalyticsProperties(
                screen = AnalyticsScreen.CATALOG,
                action = AnalyticsAction.FILTER,
                choice = AnalyticsChoice.valueOf(view.name),
            ),
        )
        // Changing the type resets the material to "all".
        mutableState.value = mutableState.value.copy(
            categoryType = view,
            material = "all",
        )
        loadFirstPage()
    }

    fun retry() {
        val current = mutableState.value
        if (current.visibleLoading) return
        // The branches are checked in order, so the view-specific lists come first. Otherwise an
        // empty item list is reloaded from the start, and a partly loaded one retries at its next
        // offset, or does nothing when that offset is null.
        when {
            current.view == MediaView.OVERVIEW -> refreshOverview()
            current.view == MediaView.CATEGORIES && current.categoryId == null -> loadCategories(force = true)
            current.view == MediaView.AUTHORS && current.authorId == null -> loadAuthors()
            current.view == MediaView.TOPICS && current.topicId == null -> loadTopics(force = true)
            // With a topic open, the retry reopens that topic, which also sends its telemetry
            // event again.
            current.view == MediaView.TOPICS && current.topicId != null -> current.selectedTopic?.let(::openTopic)
            current.items.isEmpty() -> loadFirstPage()
            else -> current.nextOffset?.let(::loadPage)
        }
    }

    fun loadMore() {
        val current = mutableState.value
        // The author list pages through loadAuthors. After an error it stops loading until retry
        // is called, so scrolling does not repeat a failing request.
        if (current.view == MediaView.AUTHORS && current.authorId == null) {
            if (current.authorsError == null) loadAuthors()
            return
        }
        val offset = current.nextOffset ?: return
        // Item paging needs a next offset, no load in flight and no page error.
        if (!current.pageLoading && current.pageError == null) loadPage(offset)
    }

    private fun loadFirstPage() {
        // The bump makes any earlier page coroutine discard its result before the list is emptied
        // and reloaded from offset 0.
        pageGeneration += 1
        mutableState.value = mutableState.value.copy(
            siteRouteLoading = false,
            siteRouteError = null,
            items = emptyList(),
            nextOffset = null,
            total = null,
            pageLoading = false,
            pageError = null,
        )
        loadPage(0)
    }

    private fun loadPage(offset: Int) {
        // The snapshot is taken before pageLoading is set, and it is that snapshot of the filters
        // and items that is passed on for the load.
        val current = mutableState.value
        // The counter is captured but not bumped, so next-page loads share the generation of the
        // first page they extend.
        val generation = pageGeneration
        mutableState.value = current.copy(pageLoading = true, pageError = null, pageFailure = null)
        // The page is fetched and applied by applyLoadedPage, which drops it when the generation
        // has moved on.
        viewModelScope.launch { applyLoadedPage(current, generation, offset) }
    }

    /** Runs [block], turning any non-cancellation exception into a generic failure. */
    internal suspend fun <T> safe(block: suspend () -> ApiResult<T>): ApiResult<T> =
        try {
            // Cancellation is rethrown so that cancelling overviewJob or authorsJob ends the
            // coroutine instead of showing an error. Any other exception becomes the same fixed
            // message, and details of the error are not kept.
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            ApiResult.Failure("Не удалось загрузить медиатеку. Попробуйте ещё раз.")
        }
}
