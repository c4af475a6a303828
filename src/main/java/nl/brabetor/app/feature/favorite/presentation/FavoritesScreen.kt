/*
 * The state is collected only while the lifecycle is at least started, and loading starts once
 * when the screen enters composition. A tab row picks one of two sections: followed stores with
 * their offers and store suggestions, or followed topics with their offers and suggested topics.
 * Each tap sends a tracking event to the favourites view model and, when it leaves the screen or
 * changes what is followed, an event to the shared main view model. Rows page independently
 * through LoadMore events, and the private Section helper draws a topic's offers with its own more
 * button.
 */
package nl.brabetor.app.feature.favorite.presentation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import nl.brabetor.app.core.di.BrowseModule
import nl.brabetor.app.core.presentation.screen.mainViewModel
import nl.brabetor.app.feature.favorite.presentation.viewmodel.FavoritesScreenViewModel
import nl.brabetor.app.feature.offer.presentation.OfferRow
import unnamed.ButtonLocation
import unnamed.FavoritesScreenEvent
import unnamed.FavoritesSection
import unnamed.FeaturedStoreSection
import unnamed.FeedAlias
import unnamed.FeedSection
import unnamed.MainEvent
import unnamed.Offer
import unnamed.ScreenName
import unnamed.SectionState
import unnamed.TopicItem
import unnamed.toOfferItems

/** The favourites tab: followed stores with their offers, followed topics with theirs, and suggestions to follow. */
@Composable
fun FavoritesScreen(vm: FavoritesScreenViewModel, module: BrowseModule) {
    val state by vm.uiState.collectAsStateWithLifecycle()
    val main = mainViewModel()
    LaunchedEffect(Unit) {
        // Loading is requested before ScreenShown is sent; the "IfNeeded" call decides itself
        // whether to fetch again.
        vm.loadFavoritesIfNeeded()
        vm.onEvent(FavoritesScreenEvent.ScreenShown)
    }
    val openOffer = { offer: Offer -> main.onEvent(MainEvent.FeedItemClicked(offer)) }
    // Passing add = true follows the store and false unfollows it; every call is tagged with the
    // favourites-stores screen and the top menu location.
    val followStore = { id: Int, name: String, add: Boolean -> main.onEvent(MainEvent.FavoriteStoreClicked(id, name, add, ScreenName.FAVORITES_STORES.value, ButtonLocation.MENU_TOP)) }
    // Same as followStore but for topics, tagged with the product-keywords screen name.
    val followTopic = { id: Int, name: String, add: Boolean ->
        main.onEvent(MainEvent.FavoriteTopicClicked(id, name, add, ScreenName.FAVORITES_PRODUCT_KEYWORDS.value, ButtonLocation.MENU_TOP))
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The selected index is the section's ordinal, which matches because the tabs are built
        // from entries in the same order.
        TabRow(state.selectedSection.ordinal) {
            FavoritesSection.entries.forEach { s ->
                Tab(state.selectedSection == s, { vm.onEvent(FavoritesScreenEvent.SectionSelected(s)) }, text = { Text(if (s == FavoritesSection.STORES) "Stores" else "Topics") })
            }
        }
        // Disabled while a search is active so a second refresh cannot start.
        Button({ vm.onEvent(FavoritesScreenEvent.Refresh) }, enabled = !state.searchActive) { Text(if (state.searchActive) "Refreshing…" else "Refresh") }
        TextButton({ vm.onEvent(if (state.isEditing) FavoritesScreenEvent.EditDoneClicked else FavoritesScreenEvent.EditClicked) }) { Text(if (state.isEditing) "Done" else "Edit") }
        if (!state.isLoading) Text(if (module.isOnline()) "Loading…" else "You are offline")
        if (state.selectedSection == FavoritesSection.STORES) {
            // A null list means not loaded yet and shows no heading; an empty list shows the empty
            // message.
            state.favoriteStores?.let { rows -> Text(if (rows.isEmpty()) "You follow no stores yet" else "Your stores") }
            state.favoriteStores.orEmpty().forEachIndexed { i, row ->
                TextButton({
                    vm.onEvent(FavoritesScreenEvent.StoresClicked(i))
                    // The tracking event carries the row index; the main event opens the
                    // featured-store feed for this store.
                    main.onEvent(MainEvent.FeedTitleClicked(FeaturedStoreSection(FeedAlias.FEATURED_STORE.value, row.name, row.storeId)))
                }) { Text("${row.name} (${row.offerCount} offers)") }
                row.offers.toOfferItems().forEach { OfferRow(it) { vm.onEvent(FavoritesScreenEvent.StoreRowClicked); openOffer(it) } }
                // The more button needs both an open paging state and fewer loaded offers than the
                // count. Example: 10 of 12 loaded shows it; 12 of 12 hides it even if paging has
                // not ended.
                if (!row.pagingState.endReached && row.offers.size < row.offerCount) {
                    Button({ vm.onEvent(FavoritesScreenEvent.LoadMoreStore(row.id)) }) { Text("More from ${row.name}") }
                }
                TextButton({ followStore(row.storeId, row.name, false) }) { Text("Unfollow ${row.name}") }
            }
            // The heading appears only for a non-empty suggestion list.
            state.storeSuggestions?.takeIf { it.isNotEmpty() }?.let { Text("Stores you may like") }
            state.storeSuggestions.orEmpty().forEach { s ->
                TextButton({ vm.onEvent(FavoritesScreenEvent.PopularStoresClicked); main.onEvent(MainEvent.StoreClicked(s.storeId)) }) { Text(s.name) }
                Row {
                    // The text and "+" buttons follow the store the same way and differ only in
                    // their tracking event.
                    TextButton({ vm.onEvent(FavoritesScreenEvent.AddStoreButtonClicked); followStore(s.storeId, s.name, true) }) { Text("Follow ${s.name}") }
                    TextButton({ vm.onEvent(FavoritesScreenEvent.AddStoreIconClicked); followStore(s.storeId, s.name, true) }) { Text("+") }
                }
            }
        } else {
            // A non-empty list takes its heading from the topic section's title, or nothing when
            // that is null.
            state.favoriteTopics?.let { rows -> Text(if (rows.isEmpty()) "You follow no products yet" else state.topicSection?.title.orEmpty()) }
            state.favoriteTopics.orEmpty().forEach { row ->
                TextButton({ main.onEvent(MainEvent.FeedTitleClicked(FeedSection(FeedAlias.NEWEST_OFFERS.value, row.topic.name, row.topic.name))) }) {
                    Text("${row.topic.name} (${row.section.count} offers)")
                }
                Section(row.section, "More ${row.topic.name}", vm) { vm.onEvent(FavoritesScreenEvent.KeywordRowClicked); openOffer(it) }
                TextButton({ followTopic(row.topic.id, row.topic.name, false) }) { Text("Unfollow ${row.topic.name}") }
            }
            state.suggestedTopicsSection?.let { section ->
                Text(section.title)
                // Only TopicItem entries are listed; other item types in the section are skipped.
                section.allItems.filterIsInstance<TopicItem>().forEach { t ->
                    Row {
                        TextButton({ vm.onEvent(FavoritesScreenEvent.AddTopicButtonClicked); followTopic(t.id, t.name, true) }) { Text("Follow ${t.name}") }
                        TextButton({ vm.onEvent(FavoritesScreenEvent.AddTopicIconClicked); followTopic(t.id, t.name, true) }) { Text("+") }
                    }
                }
                // Unlike Section, this button checks only the paging state and not the loaded
                // count.
                if (!section.pagingState.endReached) Button({ vm.onEvent(FavoritesScreenEvent.LoadMoreSection(section.id)) }) { Text("More products") }
            }
        }
    }
}

@Composable
private fun Section(section: SectionState, more: String, vm: FavoritesScreenViewModel, open: (Offer) -> Unit) {
    // The row's items are converted to offer items, and a tap hands the offer to the caller.
    section.allItems.toOfferItems().forEach { OfferRow(it) { open(it) } }
    // Same rule as the store rows: with count 5 and 5 items loaded, no button is shown.
    if (!section.pagingState.endReached && section.allItems.size < section.count) {
        Button({ vm.onEvent(FavoritesScreenEvent.LoadMoreSection(section.id)) }) { Text(more) }
    }
}
