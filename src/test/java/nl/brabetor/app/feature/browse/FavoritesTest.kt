/*
 * Exercises FavoritesScreenViewModel against the backend replacement. loaded creates the view
 * model, starts loading and waits until canLoadMore turns false; the stores and suggestions
 * extensions reduce its UI state to store ids. Tests first follow stores and topics through the
 * repositories. They then check rows, offers, suggestions, paging, refresh, section tracking,
 * unseen-first order and offline behaviour.
 */
package nl.brabetor.app.feature.browse

import nl.brabetor.app.feature.favorite.presentation.viewmodel.FavoritesScreenViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import unnamed.FavoritesScreenEvent
import unnamed.FavoritesSection
import unnamed.TopicItem

class FavoritesTest : BrowseTest() {
    private fun loaded() = vm<FavoritesScreenViewModel>().also {
        it.loadFavoritesIfNeeded()
        // canLoadMore turning false is taken as the sign that loading has finished.
        waitUntil("favourites") { !it.canLoadMore }
    }

    /**
     * !! fails the test if the list is still null, meaning nothing has been loaded.
     */
    private val FavoritesScreenViewModel.stores get() = uiState.value.favoriteStores!!.map { it.storeId }
    private val FavoritesScreenViewModel.suggestions get() = uiState.value.storeSuggestions!!.map { it.storeId }

    @Test
    fun showsFollowedStoresAndTopicsWithTheirOffersAndSuggestionsWithoutThem() {
        follow(1, 2)
        io { browse.favoriteRepository.putTopics(intArrayOf(1)) }
        val vm = loaded()
        val s = vm.uiState.value
        assertEquals(listOf(1, 2), vm.stores)
        // Store 1's first page holds offers 1001, 1002 and 1003 on the backend replacement.
        assertEquals(listOf(1001, 1002, 1003), s.favoriteStores!![0].offers.map { (it as unnamed.Offer).id })
        assertEquals(listOf("Cola"), s.favoriteTopics!!.map { it.topic.name })
        assertEquals(2, s.favoriteTopics!![0].section.items.size)
        // Store 3 is suggested, while the followed stores 1 and 2 are not.
        assertEquals(listOf(3), vm.suggestions)
        // The followed topic 1 must not reappear among the suggested topics.
        assertTrue(s.suggestedTopicsSection!!.items.filterIsInstance<TopicItem>().none { it.id == 1 })
    }

    @Test
    fun switchingTabsTracksTheSection() {
        val vm = loaded()
        vm.onEvent(FavoritesScreenEvent.SectionSelected(FavoritesSection.TOPICS))
        assertEquals(FavoritesSection.TOPICS, vm.uiState.value.selectedSection)
        // The page view for the topics section is sent with the page "favorites_product_keywords".
        waitUntil("page view") { events("page-view").any { it["page"] == "favorites_product_keywords" } }
    }

    @Test
    fun loadMoreAppendsOffersToAStoreRowUntilTheEnd() {
        follow(1)
        val vm = loaded()
        vm.onEvent(FavoritesScreenEvent.LoadMoreStore("1"))
        // Three offers on the first page plus one more makes four. The second load reaches the end
        // without adding any.
        waitUntil("more offers") { vm.uiState.value.favoriteStores!![0].offers.size == 4 }
        vm.onEvent(FavoritesScreenEvent.LoadMoreStore("1"))
        waitUntil("paging end") { vm.uiState.value.favoriteStores!![0].pagingState.endReached }
        assertEquals(4, vm.uiState.value.favoriteStores!![0].offers.size)
    }

    @Test
    fun pullToRefreshPicksUpChangesMadeElsewhere() {
        follow(1)
        val vm = loaded()
        // Changes the backend's favourites through the API, bypassing the view model; after the
        // refresh the rows must be stores 1 and 4.
        io { container.api.putFavoriteStores(listOf(4)) }
        vm.onEvent(FavoritesScreenEvent.Refresh)
        waitUntil("refreshed") { vm.stores == listOf(1, 4) && !vm.uiState.value.searchActive }
    }

    @Test
    fun followingElsewhereAddsTheStoreAndUnfollowingRemovesIt() {
        follow(1)
        val vm = loaded()
        follow(3)
        // Following through the repository updates the already loaded view model, and the store
        // also leaves the suggestions.
        waitUntil("followed store row") { vm.stores == listOf(1, 3) && 3 !in vm.suggestions }
        io { browse.favoriteRepository.deleteStores(intArrayOf(1)) }
        // Unfollowing removes the row and puts store 1 back among the suggestions.
        waitUntil("unfollowed store gone") { vm.stores == listOf(3) && 1 in vm.suggestions }
    }

    @Test
    fun unseenStoresComeFirst() {
        follow(1, 2)
        // After a flyer is saved as viewed, store 2 is expected to come before store 1.
        io { browse.flyerRepository.saveViewedFlyer(unnamed.Flyer(1, 1, "Buurtmarkt", null, emptyList())) }
        assertEquals(listOf(2, 1), loaded().stores)
    }

    @Test
    fun offlineLoadsNothingAndLoadsWhenBack() {
        follow(2)
        online(false)
        val vm = vm<FavoritesScreenViewModel>()
        vm.loadFavoritesIfNeeded()
        // The pause gives a load time to start before the null check.
        Thread.sleep(300)
        waitUntil { true }
        assertNull(vm.uiState.value.favoriteStores)
        online(true)
        // Coming back online must make the view model load without being called again.
        waitUntil("loaded when back") { vm.uiState.value.favoriteStores?.map { it.storeId } == listOf(2) }
    }
}
