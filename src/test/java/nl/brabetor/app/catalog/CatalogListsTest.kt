/*
 * Creates the catalog screens' ViewModels through BackendTest, drives them with their own events
 * and calls, and reads their state while the backend replacement serves stores, topics, categories
 * and flyers. await and settle advance the main looper's clock, so debounced searches and queued
 * loads get to run. settle is used where a test must show that nothing more happens. Paging is
 * checked by counts: the first pages here hold ten items, so a total of twelve takes two pages.
 * Connectivity changes go through setNetwork, and page views are checked among the events the
 * server tracks.
 */
package nl.brabetor.app.catalog

import android.Manifest
import android.location.Location
import android.location.LocationManager
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import nl.brabetor.app.core.presentation.viewmodel.GenericFlyersAndOffersScreenViewModel
import nl.brabetor.app.feature.category.presentation.viewmodel.CategoryOverviewScreenViewModel
import nl.brabetor.app.feature.category.presentation.viewmodel.CategoryScreenViewModel
import nl.brabetor.app.feature.store.presentation.viewmodel.StoreLocationsScreenViewModel
import nl.brabetor.app.feature.store.presentation.viewmodel.StoresOverviewScreenViewModel
import nl.brabetor.app.feature.topic.presentation.viewmodel.TopicsOverviewScreenViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.CategoryScreenArgs
import unnamed.City
import unnamed.FeedType
import unnamed.NavArgs
import unnamed.StoreSectionType
import unnamed.StoresOverviewEvent
import unnamed.TopicCarouselType
import unnamed.TopicsOverviewEvent

@RunWith(RobolectricTestRunner::class)
class CatalogListsTest : BackendTest() {

    /**
     * Returns only after the first popular page has arrived.
     */
    private fun stores(): StoresOverviewScreenViewModel = vm<StoresOverviewScreenViewModel>().also {
        await("popular stores") { it.state.value.popularStoresPage != null }
    }

    /**
     * Returns once the ViewModel reports that no search is loading.
     */
    private fun StoresOverviewScreenViewModel.search(query: String) {
        onEvent(StoresOverviewEvent.SearchTextChanged(query))
        await("search for '$query'") { !state.value.isLoadingSearchResults }
    }

    /**
     * Throws if the chosen page is still null.
     */
    private fun StoresOverviewScreenViewModel.names(search: Boolean = false) =
        (if (search) state.value.searchResultsPage else state.value.popularStoresPage)!!.items.map { it.name }

    @Test
    fun storesListShowsPopularStoresAndLoadMoreAppendsTheRest() {
        val vm = stores()
        assertEquals(listOf("Buurtmarkt", "Versplein", "Bouwhuis", "Fietsplein"), vm.names().take(4))
        assertEquals(10, vm.names().size)
        // Ten of twelve are shown, so one more page holds the last two.
        assertEquals(12, vm.state.value.popularStoresPage!!.totalCount)
        vm.onEvent(StoresOverviewEvent.LoadMore(StoreSectionType.POPULAR_STORES.id))
        await("more stores") { vm.names().size == 12 }
        assertEquals(listOf("Drogisterij Zon", "Wijnhuis Rank"), vm.names().drop(10))
        vm.onEvent(StoresOverviewEvent.LoadMore(StoreSectionType.POPULAR_STORES.id))
        // A load past the end changes nothing: the count stays twelve.
        settle(200)
        assertEquals(12, vm.names().size)
    }

    @Test
    fun storeSearchFindsByPartOfTheNameAndBlankClears() {
        val vm = stores()
        vm.search("plein")
        // Matching is by any part of the name, not only its start.
        assertEquals(listOf("Versplein", "Fietsplein"), vm.names(search = true))
        vm.search(" ")
        // A blank query clears the results rather than searching for a space.
        assertNull(vm.state.value.searchResultsPage)
        vm.onEvent(StoresOverviewEvent.SearchTextChanged("plein"))
        vm.onEvent(StoresOverviewEvent.ClearSearch)
        // Clearing right after typing must drop the pending search: three seconds of looper time
        // later, the results are still null and nothing is loading.
        settle(3000)
        assertNull("a cleared search stays cleared", vm.state.value.searchResultsPage)
        assertFalse(vm.state.value.isLoadingSearchResults)
    }

    @Test
    fun staleStoreSearchResultIsDropped() {
        val vm = stores()
        vm.onEvent(StoresOverviewEvent.SearchTextChanged("plein"))
        // The older search gets 1100 ms of looper time before the newer text arrives; its result
        // must not replace the newer one, even 500 ms later.
        settle(1100)
        vm.onEvent(StoresOverviewEvent.SearchTextChanged("zon"))
        await("newer search") { vm.state.value.searchResultsPage != null && !vm.state.value.isLoadingSearchResults }
        settle(500)
        assertEquals(listOf("Drogisterij Zon"), vm.names(search = true))
    }

    @Test
    fun offlineKeepsOldResultsAndLoadsOnceBackOnline() {
        setNetwork(false)
        val vm = vm<StoresOverviewScreenViewModel>()
        settle()
        // Created offline, the list stays empty however long the looper runs.
        assertNull(vm.state.value.popularStoresPage)
        setNetwork(true)
        await("loaded when back online") { vm.state.value.popularStoresPage != null }
        vm.search("markt")
        setNetwork(false)
        vm.search("fiets")
        // Searching while offline keeps the results of the last online search.
        assertEquals(listOf("Buurtmarkt", "Dagmarkt", "Vismarkt Noord"), vm.names(search = true))
    }

    @Test
    fun followedStoreShowsAsFollowed() {
        val vm = stores()
        // Off the main thread: the list's first favourites load resumes on it.
        var followed: Boolean? = null
        // The use case's result lands in followed, which stays null until the thread finishes.
        thread { followed = runBlocking { container.catalog.putFavoriteStoresUseCase.execute(2) } }
        await("follow") { followed != null }
        assertTrue(followed!!)
        await("followed mark") { vm.state.value.popularStoresPage!!.items.single { it.id == 2 }.isFavorite }
        // Only the followed store is marked.
        assertFalse(vm.state.value.popularStoresPage!!.items.single { it.id == 1 }.isFavorite)
    }

    private fun locations(lat: Double, lon: Double): List<String> {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The fix is set as the last known GPS location, so no update has to be simulated.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        }
        // A new ViewModel on each call, so each position starts its own load.
        val vm = vm<StoreLocationsScreenViewModel>()
        vm.initialize(1)
        await("locations") { vm.state.value.locations != null }
        return vm.state.value.locations!!.items.map { it.city }
    }

    @Test
    fun storeLocationsNearestFirst() {
        // Nearest first: at 51.59, 4.78 the Breda location leads, at 51.44, 5.47 the Eindhoven
        // one.
        assertEquals(listOf("Breda", "Eindhoven"), locations(51.59, 4.78))
        assertEquals(listOf("Eindhoven", "Breda"), locations(51.44, 5.47))
    }

    @Test
    fun topicsListWeeklyTopicsSearchesAndPages() {
        val vm = vm<TopicsOverviewScreenViewModel>()
        await("weekly topics") { vm.uiState.value.popularWeeklyTopics != null }
        val weekly = { vm.uiState.value.popularWeeklyTopics!!.items.map { it.name } }
        assertEquals(listOf("Cola", "Coffee", "Cheese", "Paint"), weekly().take(4))
        vm.handleEvent(TopicsOverviewEvent.LoadMore(TopicCarouselType.POPULAR_WEEKLY_TOPICS.id))
        await("next page") { weekly().size == 12 }
        vm.handleEvent(TopicsOverviewEvent.SearchQueryChanged("coffee"))
        await("search") { vm.uiState.value.searchList != null }
        assertEquals(listOf("Coffee", "Koffiehoek"), vm.uiState.value.searchList!!.items.map { it.name })
        vm.handleEvent(TopicsOverviewEvent.ClearSearch)
        // Clearing empties the search at once, without any settle.
        assertNull(vm.uiState.value.searchList)
        vm.handleEvent(TopicsOverviewEvent.SearchQueryChanged("cola"))
        vm.handleEvent(TopicsOverviewEvent.ClearSearch)
        settle(3000)
        assertNull("a cleared search stays cleared", vm.uiState.value.searchList)
        assertFalse(vm.uiState.value.isSearchLoading)
    }

    @Test
    fun allCategoriesShowsEachCategoryWithItsFlyersAndLoadsMoreInARow() {
        val vm = vm<CategoryOverviewScreenViewModel>()
        // The selection comes from stored settings; onSelectionChanged is called only once it is
        // there.
        await("settings selection") { vm.state.value.selection != null }
        vm.onSelectionChanged()
        await("categories") { vm.state.value.feeds.isNotEmpty() }
        val feeds = vm.state.value.feeds
        // Each feed pairs a category name with its first page of flyers.
        assertEquals(listOf("Supermarkets" to 10, "DIY & garden" to 1, "Sport & bikes" to 1), feeds.map { it.name to it.flyers.size })
        vm.onFeedVisible(feeds[1])
        // A row whose hasMore is already false loads nothing when it becomes visible.
        assertFalse(feeds[1].hasMore)
        vm.onFeedVisible(feeds[0])
        // The first row's next page holds one flyer, after which the row has no more.
        await("more flyers in the row") { vm.state.value.feeds[0].flyers.size == 11 }
        assertFalse(vm.state.value.feeds[0].hasMore)
        // A city chosen while offline loads its categories once the connection is back.
        val loaded = vm.state.value.feeds
        setNetwork(false)
        // The city changes while offline; its feeds must load once the connection returns.
        runBlocking { container.appSettingsRepository.update { copy(cityState = City("Tilburg", countryCode = "NL")) } }
        await("new selection") { vm.state.value.selection?.name == "Tilburg" }
        vm.onSelectionChanged()
        setNetwork(true)
        // Identity, not content: a new feeds list shows that the reload happened.
        await("loaded once back online") { vm.state.value.feeds !== loaded }
    }

    @Test
    fun categoryOpensWithItsFlyersAndOffersTabs() {
        val vm = vm<CategoryScreenViewModel>()
        vm.applyNavArgs(CategoryScreenArgs(1))
        // The title and both tabs load separately; the wait covers all of them and the end of
        // loading.
        await("title, then both tabs reloaded") { vm.pageTitle.isNotEmpty() && vm.state.value.offers.isNotEmpty() && !vm.state.value.isLoading }
        assertEquals("Supermarkets", vm.pageTitle)
        assertTrue(vm.state.value.flyersEnabled && vm.state.value.offersEnabled)
        assertEquals(10, vm.state.value.flyers.size)
        vm.loadMore()
        await("last page") { vm.state.value.flyers.size == 11 }
        vm.loadMore()
        // The second loadMore gets an empty page, which ends paging with the count still at
        // eleven.
        await("empty page ends paging") { !vm.state.value.hasMoreFlyers }
        assertEquals(11, vm.state.value.flyers.size)
        vm.selectFeedType(FeedType.OFFERS)
        await("category offers") { vm.state.value.offers.isNotEmpty() }
        // The id may be decoded as 1.0, so the check compares only the prefix.
        await("offers page tracked") { events("page-view").any { it["page"] == "category_offers" && it["category_id"].toString().startsWith("1") } }
    }

    @Test
    fun flyersAndOffersListOpensWithTitleAndBothTabsSelectingTracksItsPage() {
        val vm = vm<GenericFlyersAndOffersScreenViewModel>()
        // The first NavArgs value becomes the page title.
        vm.initialize(NavArgs("Deals", "deals", "deals"))
        await("both tabs") { vm.state.value.flyers.isNotEmpty() && vm.state.value.offers.isNotEmpty() }
        assertEquals("Deals", vm.pageTitle)
        assertEquals(listOf(1, 2), vm.state.value.flyers.map { it.id })
        runBlocking { vm.selectItem(vm.state.value.flyers[1]) }
        // The title reported is that of the selected flyer, the second in the list.
        assertEquals("Versplein", vm.getSelectedItemTitle())
        // Selecting must send a page view with page "deals" to the backend.
        await("page tracked") { events("page-view").any { it["page"] == "deals" } }
    }
}
