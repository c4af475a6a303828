/*
 * Two Compose screens: a stores overview and one store's list of locations. Each screen reads its
 * view model's state flow and sends user actions back as events, while store taps and follow
 * toggles go to the main view model instead. The overview shows search results whenever a results
 * page exists, and popular stores only when it does not. Each screen's opening work runs once per
 * view model or store id, not on every recomposition.
 */
package nl.brabetor.app.feature.store.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import nl.brabetor.app.core.presentation.screen.mainViewModel
import nl.brabetor.app.core.presentation.ui.PlainButton
import nl.brabetor.app.core.presentation.ui.PlainColumn
import nl.brabetor.app.core.presentation.ui.PlainField
import nl.brabetor.app.feature.store.presentation.viewmodel.StoreLocationsScreenViewModel
import nl.brabetor.app.feature.store.presentation.viewmodel.StoresOverviewScreenViewModel
import unnamed.ButtonLocation
import unnamed.MainEvent
import unnamed.PageType
import unnamed.StoreArgs
import unnamed.StoreLocationsEvent
import unnamed.StoreSectionType
import unnamed.StoresOverviewEvent
import unnamed.StoresPage

@Composable
fun StoresOverviewScreen(vm: StoresOverviewScreenViewModel) {
    // Keyed on vm, so ScreenOpened is sent once when the screen enters composition and again only
    // if a different view model instance is passed.
    LaunchedEffect(vm) { vm.onEvent(StoresOverviewEvent.ScreenOpened) }
    val s by vm.state.collectAsState()
    PlainColumn("Stores") {
        PlainField("Search stores", s.searchText) { vm.onEvent(StoresOverviewEvent.SearchTextChanged(it)) }
        // The button exists only while there is search text, and one tap sends ClearSearch and
        // then LogSearchCleared, in that order.
        if (s.searchText.isNotEmpty()) PlainButton("Clear search") {
            vm.onEvent(StoresOverviewEvent.ClearSearch)
            vm.onEvent(StoresOverviewEvent.LogSearchCleared)
        }
        if (s.isLoadingSearchResults || s.isLoadingPopularStores) Text("Loading…")
        // The Elvis falls through only when searchResultsPage is null, because StoreList returns
        // Unit; an empty results page still hides the popular stores.
        s.searchResultsPage?.let { StoreList("Search results", it, StoreSectionType.STORE_SEARCH_RESULT, vm) }
            ?: s.popularStoresPage?.let { StoreList("Popular stores", it, StoreSectionType.POPULAR_STORES, vm) }
    }
}

@Composable
private fun StoreList(title: String, page: StoresPage, type: StoreSectionType, vm: StoresOverviewScreenViewModel) {
    val main = mainViewModel()
    // The header shows loaded against total, e.g. "Popular stores (20 of 57)".
    Text("$title (${page.items.size} of ${page.totalCount})")
    page.items.forEach { store ->
        PlainButton(store.name + if (store.isFavorite) " ★ followed" else "") { main.onEvent(MainEvent.StoreClicked(store.id)) }
        PlainButton(if (store.isFavorite) "Following ${store.name}" else "Follow ${store.name}") {
            // Sends the negated flag, i.e. the state the user asks for, with the STORES page type
            // and the MENU_BOTTOM location.
            main.onEvent(MainEvent.FavoriteStoreClicked(store.id, store.name, !store.isFavorite, PageType.STORES.value, ButtonLocation.MENU_BOTTOM))
        }
    }
    if (page.isLoading) Text("Loading…")
    // Both conditions must hold: 20 of 57 with canLoadMore shows the button, 57 of 57 hides it.
    // The section's type id tells the view model which list to extend.
    if (page.canLoadMore && page.items.size < page.totalCount) PlainButton("Load more") { vm.onEvent(StoresOverviewEvent.LoadMore(type.id)) }
}

/** A store: its name and its locations, nearest first. */
@Composable
fun StoreScreen(vm: StoreLocationsScreenViewModel, args: StoreArgs) {
    // Keyed on storeId: initialize runs before Refresh, and opening another store runs both again.
    LaunchedEffect(args.storeId) {
        vm.initialize(args.storeId)
        vm.onEvent(StoreLocationsEvent.Refresh)
    }
    val s by vm.state.collectAsState()
    PlainColumn(args.name) {
        Text("Locations")
        if (s.isLoading) Text("Loading…")
        // With no locations page yet, the column ends here after the title and loading line.
        val page = s.locations ?: return@PlainColumn
        // The distance suffix appears only when distanceKm is non-null, e.g. "Main St 1, 1234AB
        // Town (2.5 km)".
        page.items.forEach { Text("${it.street}, ${it.zipcode} ${it.city}" + (it.distanceKm?.let { d -> " ($d km)" } ?: "")) }
        if (page.isLoading) Text("Loading…")
        if (page.hasMore) PlainButton("More locations") { vm.onEvent(StoreLocationsEvent.LoadNextPage) }
    }
}
