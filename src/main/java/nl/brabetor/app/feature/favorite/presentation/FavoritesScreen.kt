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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import nl.brabetor.app.core.di.BrowseModule
import nl.brabetor.app.feature.favorite.presentation.viewmodel.FavoritesScreenViewModel
import nl.brabetor.app.feature.offer.presentation.OfferRow
import unnamed.FavoritesScreenEvent
import unnamed.FavoritesSection
import unnamed.OfferDetailDestination
import unnamed.SectionState
import unnamed.TopicItem
import unnamed.toOfferItems

/** The favourites tab: followed stores with their offers, followed topics with theirs, and suggestions to follow. */
@Composable
fun FavoritesScreen(vm: FavoritesScreenViewModel, module: BrowseModule, nav: NavHostController) {
    val state by vm.uiState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        vm.loadFavoritesIfNeeded()
        vm.onEvent(FavoritesScreenEvent.ScreenShown)
    }
    val openOffer = { id: Int -> nav.navigate(OfferDetailDestination.create(id).route) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TabRow(state.selectedSection.ordinal) {
            FavoritesSection.entries.forEach { s ->
                Tab(state.selectedSection == s, { vm.onEvent(FavoritesScreenEvent.SectionSelected(s)) }, text = { Text(if (s == FavoritesSection.STORES) "Stores" else "Topics") })
            }
        }
        Button({ vm.onEvent(FavoritesScreenEvent.Refresh) }, enabled = !state.searchActive) { Text(if (state.searchActive) "Refreshing…" else "Refresh") }
        if (!state.isLoading) Text(if (module.isOnline()) "Loading…" else "You are offline")
        if (state.selectedSection == FavoritesSection.STORES) {
            state.favoriteStores?.let { rows -> Text(if (rows.isEmpty()) "You follow no stores yet" else "Your stores") }
            state.favoriteStores.orEmpty().forEachIndexed { i, row ->
                TextButton({ vm.onEvent(FavoritesScreenEvent.StoresClicked(i)) }) { Text("${row.name} (${row.offerCount} offers)") }
                row.offers.toOfferItems().forEach { OfferRow(it) { vm.onEvent(FavoritesScreenEvent.StoreRowClicked); openOffer(it.id) } }
                if (!row.pagingState.endReached && row.offers.size < row.offerCount) {
                    Button({ vm.onEvent(FavoritesScreenEvent.LoadMoreStore(row.id)) }) { Text("More from ${row.name}") }
                }
                TextButton({ scope.launch { module.followStore(row.storeId, false) } }) { Text("Unfollow ${row.name}") }
            }
            state.storeSuggestions?.takeIf { it.isNotEmpty() }?.let { Text("Stores you may like") }
            state.storeSuggestions.orEmpty().forEach { s ->
                Row {
                    Text(s.name)
                    TextButton({ vm.onEvent(FavoritesScreenEvent.AddStoreButtonClicked); scope.launch { module.followStore(s.storeId, true) } }) { Text("Follow ${s.name}") }
                }
            }
        } else {
            state.favoriteTopics?.let { rows -> Text(if (rows.isEmpty()) "You follow no products yet" else state.topicSection?.title.orEmpty()) }
            state.favoriteTopics.orEmpty().forEach { row ->
                Text("${row.topic.name} (${row.section.count} offers)")
                Section(row.section, "More ${row.topic.name}", vm) { vm.onEvent(FavoritesScreenEvent.KeywordRowClicked); openOffer(it) }
                TextButton({ scope.launch { module.followTopic(row.topic.id, false) } }) { Text("Unfollow ${row.topic.name}") }
            }
            state.suggestedTopicsSection?.let { section ->
                Text(section.title)
                section.allItems.filterIsInstance<TopicItem>().forEach { t ->
                    TextButton({ vm.onEvent(FavoritesScreenEvent.AddTopicButtonClicked); scope.launch { module.followTopic(t.id, true) } }) { Text("Follow ${t.name}") }
                }
                if (!section.pagingState.endReached) Button({ vm.onEvent(FavoritesScreenEvent.LoadMoreSection(section.id)) }) { Text("More products") }
            }
        }
    }
}

@Composable
private fun Section(section: SectionState, more: String, vm: FavoritesScreenViewModel, open: (Int) -> Unit) {
    section.allItems.toOfferItems().forEach { OfferRow(it) { open(it.id) } }
    if (!section.pagingState.endReached && section.allItems.size < section.count) {
        Button({ vm.onEvent(FavoritesScreenEvent.LoadMoreSection(section.id)) }) { Text(more) }
    }
}
