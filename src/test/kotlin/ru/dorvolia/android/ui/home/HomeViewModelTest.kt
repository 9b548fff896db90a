package ru.dorvolia.android.ui.home

import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.data.home.HomeApi
import ru.dorvolia.android.data.home.HomeFundSort
import ru.dorvolia.android.data.home.HomePublicationSection
import ru.dorvolia.android.data.network.SafeApiClient
import ru.dorvolia.android.testing.AppTestRunner

/** Home view model rules against the backend stand-in: paging, dedupe, fund sort and failures. */
@RunWith(AppTestRunner::class)
class HomeViewModelTest {
    @Test
    fun feedFollowsTheServerCursorToTheEndWithoutDuplicates() {
        // Pages of 4, and the offset hidden from the stand-in: only the cursor can move the feed on.
        val vm = HomeViewModel(HomeApi(rewriting("limit=12" to "limit=4", "&offset=" to "&ignored=")))
        vm.checkConnection()
        vm.await { it.feed.size == 4 && !it.feedLoading }
        while (vm.state.value.hasMore) {
            val before = vm.state.value.feed.size
            vm.loadMore()
            vm.await { !it.feedLoading && it.feed.size > before }
        }
        val feed = vm.state.value.feed
        assertEquals(26, feed.size)
        assertEquals(feed.size, feed.map { it.id }.distinct().size)
    }

    @Test
    fun morePublicationsSkipItemsTheBlockAlreadyShows() {
        // The section page is asked from offset 2 instead of 4, so it repeats two works the block shows.
        val vm = HomeViewModel(HomeApi(rewriting("section=media&offset=4" to "section=media&offset=2")))
        vm.checkConnection()
        val first = vm.await { it.publications[HomePublicationSection.Media] != null }
            .publications.getValue(HomePublicationSection.Media)
        assertEquals(4, first.items.size)
        assertTrue(first.hasMore)
        vm.loadMorePublications(HomePublicationSection.Media)
        val page = vm.await { it.publications[HomePublicationSection.Media]?.hasMore == false }
            .publications.getValue(HomePublicationSection.Media)
        assertEquals(first.items.map { it.id } + listOf("media:3", "media:4"), page.items.map { it.id })
        // Without a next offset from the server, the offset moves on by every item received, repeats included.
        assertEquals(8, page.nextOffset)
    }

    @Test
    fun fundSortReloadsTheCampaignsInTheServerOrder() {
        val vm = HomeViewModel()
        vm.checkConnection()
        vm.await { it.fundLoaded }
        vm.selectFundSort(HomeFundSort.Newest)
        assertTrue(vm.state.value.fundItems.isEmpty())
        val state = vm.await { it.fundLoaded }
        assertEquals(HomeFundSort.Newest, state.fundSort)
        assertEquals(listOf("fond-recipient:2", "fond-recipient:1", "fond-recipient:3"), state.fundItems.map { it.id })
    }

    @Test
    fun unreachableBackendLeavesHomeUnavailableAndLoadsNothingElse() {
        val vm = HomeViewModel(HomeApi(SafeApiClient(origin = "http://localhost:1")))
        vm.checkConnection()
        val state = vm.await { !it.blocksLoading }
        assertEquals(HomeConnection.BACKEND_UNAVAILABLE, state.connection)
        assertNotNull(state.blocksError)
        assertTrue(state.blocks.isEmpty() && state.feed.isEmpty())
        // The feed and fund never start, so their loading ends with the failed request.
        assertFalse(state.feedLoading || state.fundLoading)
        assertTrue(shouldRetryHome(state.connection))
    }

    private fun rewriting(vararg swaps: Pair<String, String>) = SafeApiClient(openConnection = { url ->
        URL(swaps.fold(url.toString()) { s, (a, b) -> s.replace(a, b) }).openConnection() as HttpURLConnection
    })

    private fun HomeViewModel.await(check: (HomeUiState) -> Boolean): HomeUiState {
        val end = System.currentTimeMillis() + 20_000
        while (!check(state.value)) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        return state.value
    }
}
