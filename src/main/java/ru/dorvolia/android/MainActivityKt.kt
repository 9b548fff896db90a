package ru.dorvolia.android

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsChoice
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.analytics.AnalyticsScreen
import ru.dorvolia.analytics.analyticsRoute
import ru.dorvolia.android.analytics.trackIncomingAppLink
import ru.dorvolia.android.data.media.MediaAuthorLink
import ru.dorvolia.android.data.media.MediaCatalogApi
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.work.WorkApi
import ru.dorvolia.android.data.work.WorkBook
import ru.dorvolia.android.data.work.WorkPage
import ru.dorvolia.android.ui.navigation.AppNavigation
import ru.dorvolia.android.ui.navigation.SiteDestination
import ru.dorvolia.android.ui.navigation.SiteLinks

private fun isTrackingOff(state: MutableState<Boolean>): Boolean = state.value

private fun setTrackingOff(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun bibleUrl(state: MutableState<String>): String = state.value

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPlayerVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setPlayerVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pendingPlayback(state: MutableState<PendingPlayback>): PendingPlayback = state.value

private fun workBooks(state: MutableState<List<WorkBook>>): List<WorkBook> = state.value

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun currentNavigationJob(state: MutableState<Job?>): Job? = state.value

private fun analyticsEffect(
    route: String,
    application: DorvoliaApplication,
    handledAnalyticsStart: MutableState<Boolean>,
    playback: State<PlaybackUiState>,
    trackingOff: MutableState<Boolean>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // The start time goes to the dispose handler along with the same properties, so the closing
    // event refers to this screen.
    val startedAt = SystemClock.elapsedRealtime()
    // While the player is shown over a queue, the player itself counts as the screen.
    val screenProperties =
        if (isPlayerVisible(handledAnalyticsStart) && playbackState(playback).hasQueue) {
            AnalyticsProperties(
                screen =
                    if (playbackState(playback).current?.isVideo == true) AnalyticsScreen.VIDEO_PLAYER
                    else AnalyticsScreen.AUDIO_PLAYER,
            )
        } else {
            analyticsRoute(route)
        }
    // With tracking off, no screen view is sent. The dispose handler still receives the flag to
    // decide for itself.
    if (!isTrackingOff(trackingOff)) application.analytics.track(AnalyticsEvent.SCREEN_VIEW, screenProperties)
    return onDisposeEffect(application, screenProperties, startedAt, trackingOff)
}

private fun openAuthor(navigation: AppNavigation, id: Long, title: String) {
    navigation.open("media:author:$id", title)
}

private fun <T> resolveSiteLink(
    navigation: AppNavigation,
    scope: CoroutineScope,
    context: Context,
    application: DorvoliaApplication,
    navigationJob: MutableState<Job?>,
    externalUrl: String?,
    load: suspend () -> ApiResult<T>,
    onOpen: (T) -> Unit,
) {
    // The revision is captured before loading so that a late result can be dropped if anything was
    // opened in the meantime.
    val revision = navigation.revision
    // The job is stored so that the next call to navigateSite can cancel it before it starts its
    // own.
    setNavigationJob(
        navigationJob,
        scope.launch {
            val result = load()
            // The user has navigated elsewhere while the link was resolving.
            if (navigation.revision != revision) return@launch
            when (result) {
                is ApiResult.Success -> onOpen(result.value)
                is ApiResult.Failure ->
                    // Links the app cannot resolve fall back to the browser.
                    if (externalUrl != null && result.statusCode in setOf(400, 404)) {
                        // When no browser can take the URL, a fixed message is reported, since
                        // nothing else would tell the user.
                        if (!SiteLinks.openExternal(context, externalUrl)) {
                            application.errors.report("Не удалось открыть браузер.")
                        }
                    } else {
                        application.errors.report(result.message)
                    }
            }
        },
    )
}

private fun navigateSite(
    navigation: AppNavigation,
    navigationJob: MutableState<Job?>,
    workApi: WorkApi,
    scope: CoroutineScope,
    context: Context,
    application: DorvoliaApplication,
    mediaCatalogApi: MediaCatalogApi,
    bibleUrl: MutableState<String>,
    destination: SiteDestination,
    sourceUrl: String? = null,
) {
    // Cancelling the previous resolve keeps two slow link lookups from both opening screens. Only
    // the most recent one survives.
    currentNavigationJob(navigationJob)?.cancel()
    when (destination) {
        is SiteDestination.Work -> navigation.open("work:${destination.id}")
        is SiteDestination.WorkHref ->
            resolveSiteLink(
                navigation,
                scope,
                context,
                application,
                navigationJob,
                sourceUrl,
                { workApi.resolve(destination.url) },
                { resolved -> openWorkResolved(navigation, resolved) },
            )
        is SiteDestination.MediaRoute -> navigation.open("media:route:${destination.url}")
        is SiteDestination.SitePage -> {
            // Trimming slashes lets "/", "" and "/profile/" match the same cases as "" and
            // "profile". The route for other pages keeps the full, untrimmed URL.
            val path = URI(destination.url).path.trim('/')
            val route =
                when (path) {
                    "" -> "home"
                    "profile" -> "profile"
                    "favorites", "watch-later" -> "mine"
                    else -> "site:${destination.url}"
                }
            navigation.open(route)
        }
        is SiteDestination.Campaign -> navigation.open("fund:${destination.id}")
        is SiteDestination.Article -> navigation.open("article:${destination.url}")
        is SiteDestination.Reader ->
            navigation.open(
                "reader:${destination.bookId}",
                destination.chapterAnchor?.let { anchor -> "anchor:$anchor" } ?: "",
            )
        is SiteDestination.AuthorSlug ->
            resolveSiteLink(
                navigation,
                scope,
                context,
                application,
                navigationJob,
                sourceUrl,
                { mediaCatalogApi.resolveAuthorSlug(destination.slug) },
                { resolved -> openAuthorResolved(navigation, resolved) },
            )
        is SiteDestination.Bible -> {
            // The URL is stored before navigating so the bible screen finds it when it opens.
            setBibleUrl(bibleUrl, destination.url)
            navigation.open("bible")
        }
        is SiteDestination.Publications ->
            navigation.open(
                "publications:${destination.kind}:${destination.taxonomy.orEmpty()}:${destination.slug.orEmpty()}",
            )
        SiteDestination.Fund -> navigation.open("fund")
        is SiteDestination.FundDirectory ->
            navigation.open(
                "fund-directory:${destination.section}:${destination.programmeId ?: ""}",
            )
        SiteDestination.FundApplication -> navigation.open("fund-application")
        SiteDestination.Media -> navigation.open("media")
    }
}

private fun openWorkResolved(navigation: AppNavigation, resolved: WorkPage): Unit {
    navigation.open("work:${resolved.id}")
    return Unit
}

private fun openAuthorResolved(navigation: AppNavigation, resolved: MediaAuthorLink): Unit {
    openAuthor(navigation, resolved.id, resolved.name)
    return Unit
}

private fun onIncomingLink(
    fromHomeBanner: Boolean,
    context: Context,
    application: DorvoliaApplication,
    playerVisible: MutableState<Boolean>,
    navigation: AppNavigation,
    navigationJob: MutableState<Job?>,
    workApi: WorkApi,
    scope: CoroutineScope,
    mediaCatalogApi: MediaCatalogApi,
    bibleUrl: MutableState<String>,
    destination: SiteDestination,
    url: String,
): Unit {
    // Banner links start inside the app, so they are not tracked as incoming app links. LINK_OPEN
    // below is still sent for both kinds.
    if (!fromHomeBanner) {
        trackIncomingAppLink(context, url, true)
    }
    // The player is hidden first so that the opened destination is not covered by it.
    setPlayerVisible(playerVisible, false)
    navigateSite(navigation, navigationJob, workApi, scope, context, application, mediaCatalogApi, bibleUrl, destination, url)
    application.analytics.track(
        AnalyticsEvent.LINK_OPEN,
        AnalyticsProperties(
            action = AnalyticsAction.NATIVE,
            choice = if (fromHomeBanner) AnalyticsChoice.SITE_BANNER else null,
        ),
    )
    return Unit
}
