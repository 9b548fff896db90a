/*
 * Checks how SiteLinks tells the site's own links from foreign ones and opens each kind, and how
 * IncomingSiteLinks normalises links arriving from outside. parse accepts only plain links to the
 * site host: http is upgraded to https, while user info, an explicit port, a scheme-relative form
 * or another host give null. open hands site links to nativeNavigator and everything else to the
 * system as an ACTION_VIEW.
 */
package ru.dorvolia.android.ui.navigation

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.testing.AppTestRunner

@RunWith(AppTestRunner::class)
class SiteLinksTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()

    /**
     * nativeNavigator is shared static state, so clearing it keeps one test's lambda from catching
     * another test's links.
     */
    @After fun reset() { SiteLinks.nativeNavigator = null }

    @Test
    fun onlyPlainSiteLinksParseAndHttpIsUpgraded() {
        assertEquals(SiteDestination.SitePage("https://portal.example"), SiteLinks.parse("http://portal.example"))
        assertNull(SiteLinks.parse("https://other.example"))
        assertNull(SiteLinks.parse("https://user@portal.example"))
        assertNull(SiteLinks.parse("https://portal.example:8443"))
        assertNull(SiteLinks.parse("//portal.example"))
    }

    @Test
    fun siteLinkOpensInAppAndForeignLinkGoesToTheSystem() {
        val opened = mutableListOf<SiteDestination>()
        SiteLinks.nativeNavigator = { opened += it }
        // With a navigator set, a site link goes only to it and open reports true.
        assertTrue(SiteLinks.open(app, "https://portal.example"))
        assertEquals(listOf<SiteDestination>(SiteDestination.SitePage("https://portal.example")), opened)

        // A mailto link is not a site link, so it starts a system VIEW activity with the same
        // data. open still returns true, and the navigator list stays at one entry.
        assertTrue(SiteLinks.open(app, "mailto:info@portal.example"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("mailto:info@portal.example", started.dataString)
        assertEquals(1, opened.size)
    }

    @Test
    fun incomingLinksAcceptOnlyTheProductionSiteAndDropTheQuery() {
        // The "." path segment is removed from the result.
        assertEquals("https://dorvolia.ru/blog/a", IncomingSiteLinks.webUrl("https://dorvolia.ru/blog/./a"))
        // A host that only begins with the site name, a non-default port, or a scheme other than
        // https each yield null.
        assertNull(IncomingSiteLinks.webUrl("https://dorvolia.ru.evil.example/blog/a"))
        assertNull(IncomingSiteLinks.webUrl("https://dorvolia.ru:444/blog/a"))
        assertNull(IncomingSiteLinks.webUrl("ftp://dorvolia.ru/blog/a"))
        // contentUrl accepts the www host, drops the query and keeps the fragment.
        assertEquals("https://www.dorvolia.ru/blog/a#p2", IncomingSiteLinks.contentUrl("https://www.dorvolia.ru/blog/a?utm=x#p2"))
        // This app-scheme link, with a bare url value and an extra parameter, gives null.
        assertNull(IncomingSiteLinks.explicitContentUrl("dorvolia://open/?url=a&b=c"))
    }
}
