/*
 * Reports an opened app link to analytics. The URL is first turned into a site URL. On API 31 and
 * above, the domain verification state of the link's host is looked up for this package. The
 * destination is then mapped to a screen, a content id and a native or browser action.
 * trackIncomingAppLink joins these steps and sends one APP_LINK_OPEN event through AppTelemetry.
 */
package ru.dorvolia.android.analytics

import android.content.Context
import android.content.pm.verify.domain.DomainVerificationManager
import android.content.pm.verify.domain.DomainVerificationUserState
import android.os.Build

import java.net.URI

import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsLinkVerification
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.analytics.AnalyticsScreen
import ru.dorvolia.android.ui.navigation.IncomingSiteLinks
import ru.dorvolia.android.ui.navigation.SiteDestination

fun trackIncomingAppLink(context: Context, url: String, openedNatively: Boolean) {
    // Links that IncomingSiteLinks cannot turn into a site URL are not reported at all.
    val webUrl = IncomingSiteLinks.webUrl(url) ?: return
    val verification = if (Build.VERSION.SDK_INT >= 31) {
        // Any failure here, such as a URI that cannot be parsed, gives UNKNOWN instead of dropping
        // the event.
        try {
            val manager = context.getSystemService(DomainVerificationManager::class.java)
            // The host is lowercased before the lookup; a host absent from the map yields null,
            // which maps to UNKNOWN.
            val state = manager?.getDomainVerificationUserState(context.packageName)
                ?.hostToStateMap
                ?.get(URI(webUrl).host.lowercase())
            appLinkVerification(state)
        } catch (e: Exception) {
            AnalyticsLinkVerification.UNKNOWN
        }
    } else {
        AnalyticsLinkVerification.UNKNOWN
    }
    AppTelemetry.track(
        AnalyticsEvent.APP_LINK_OPEN,
        incomingAppLinkProperties(
            IncomingSiteLinks.destination(webUrl),
            openedNatively,
            verification,
        ),
    )
}

/**
 * Null and any state not listed here become UNKNOWN.
 */
fun appLinkVerification(state: Int?): AnalyticsLinkVerification =
    when (state) {
        DomainVerificationUserState.DOMAIN_STATE_VERIFIED -> AnalyticsLinkVerification.VERIFIED
        DomainVerificationUserState.DOMAIN_STATE_SELECTED -> AnalyticsLinkVerification.USER_ALLOWED
        DomainVerificationUserState.DOMAIN_STATE_NONE -> AnalyticsLinkVerification.UNVERIFIED
        else -> AnalyticsLinkVerification.UNKNOWN
    }

/**
 * Work and WorkHref both report the WORK screen, but only Work supplies a content id, and Reader
 * supplies its book id. Unlisted destinations, and null, give OTHER and no content id.
 */
internal fun incomingAppLinkProperties(
    destination: SiteDestination?,
    openedNatively: Boolean,
    verification: AnalyticsLinkVerification,
) = AnalyticsProperties(
    screen =
        when (destination) {
            is SiteDestination.Work,
            is SiteDestination.WorkHref,
            -> AnalyticsScreen.WORK
            is SiteDestination.Campaign -> AnalyticsScreen.CAMPAIGN
            is SiteDestination.Article -> AnalyticsScreen.ARTICLE
            is SiteDestination.Reader -> AnalyticsScreen.BOOK_READER
            is SiteDestination.MediaRoute -> AnalyticsScreen.CATALOG
            is SiteDestination.AuthorSlug -> AnalyticsScreen.AUTHOR
            // Media is matched by equality, so it is a single value rather than a type.
            SiteDestination.Media -> AnalyticsScreen.MEDIA
            else -> AnalyticsScreen.OTHER
        },
    action = if (openedNatively) AnalyticsAction.NATIVE else AnalyticsAction.BROWSER,
    contentId =
        when (destination) {
            is SiteDestination.Work -> destination.id
            is SiteDestination.Campaign -> destination.id
            is SiteDestination.Reader -> destination.bookId
            else -> null
        },
    linkVerification = verification,
)
