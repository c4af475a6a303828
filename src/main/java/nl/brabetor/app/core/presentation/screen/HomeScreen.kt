/*
 * Draws the home search and the search results page, both bound to the activity-scoped
 * MainViewModel. HomeScreen and SearchResultsScreen collect the view model's search state and pass
 * it to SearchPanel. SearchPanel shows either suggestions or three result tabs, and it sends every
 * tap back as a SearchEvent or MainEvent. Each tab's scroll position is reported on every change
 * and read back when a list state is created. Flyer rows report when they come into view and when
 * they leave it through flyerImpression.
 */
package nl.brabetor.app.core.presentation.screen

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import nl.brabetor.app.core.presentation.containerViewModelFactory
import nl.brabetor.app.core.presentation.state.SearchState
import nl.brabetor.app.core.presentation.viewmodel.MainScreenViewModel
import nl.brabetor.app.core.presentation.viewmodel.MainViewModel
import unnamed.ButtonLocation
import unnamed.ContentType
import unnamed.FlyerImpression
import unnamed.MainEvent
import unnamed.SearchArgs
import unnamed.SearchEvent
import unnamed.SearchTab
import unnamed.SearchType
import unnamed.Topic

/** The activity's MainViewModel, shared by the main window's screens. */
@Composable
fun mainViewModel(): MainViewModel = viewModel(LocalContext.current as ComponentActivity, factory = containerViewModelFactory)

/** Tells MainViewModel when a flyer row comes into view and when it leaves it (its impression is tracked). */
fun Modifier.flyerImpression(flyer: FlyerImpression): Modifier = composed {
    // This resolves to the same activity-scoped instance the screens use, so visibility events
    // reach the shared view model.
    val viewModel = mainViewModel()
    // A one-element array is kept across recompositions and can change without causing a
    // recomposition. It holds the last visibility that was reported.
    val visible = remember { booleanArrayOf(false) }
    // If the row leaves composition, or the flyer key changes, while it is marked visible, it is
    // reported as hidden. This keeps each reported "shown" paired with a "hidden".
    DisposableEffect(flyer) { onDispose { if (visible[0]) viewModel.onEvent(MainEvent.FlyerVisibilityChanged(false, flyer)) } }
    onGloballyPositioned {
        // Bounds are measured in window coordinates, so a row with no visible height counts as
        // hidden and any height above zero counts as shown.
        val shown = it.boundsInWindow().height > 0f
        // Only changes are sent. A row that stays visible across many layout passes reports once.
        if (shown != visible[0]) {
            visible[0] = shown
            viewModel.onEvent(MainEvent.FlyerVisibilityChanged(shown, flyer))
        }
    }
}

/**
 * This page name goes with the list, follow and impression events raised from the search results.
 */
private const val SEARCH_PAGE = "search"

/** Home: the search field (results in place while searching) and the top-level entries. */
@Composable
fun HomeScreen(favoriteStoreIds: Flow<List<Int>> = flowOf(emptyList()), favoriteTopicIds: Flow<List<Int>> = flowOf(emptyList())) {
    val viewModel = mainViewModel()
    // The state is collected only while the lifecycle is at least started. Every emission
    // recomposes the screen with the new query, results and loading flags.
    val search by viewModel.getSearchFlow().collectAsStateWithLifecycle()
    // Searching saves the query as a recent search and opens its results page.
    val submit = {
        viewModel.onSearchEvent(SearchEvent.SaveRecentSearch)
        val type = if (search.results?.selectedTab == SearchTab.FLYERS) ContentType.FLYERS else ContentType.OFFERS
        viewModel.onEvent(MainEvent.SearchClicked(SearchArgs(type, searchQuery = search.query)))
    }
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        // The first keystroke makes the search active. Text that is empty or only whitespace sends
        // ClearQuery instead of QueryChanged, so typing "  " clears the query rather than
        // searching for spaces.
        OutlinedTextField(
            value = search.query,
            onValueChange = {
                if (!search.isActive) viewModel.onSearchEvent(SearchEvent.ActiveChanged(true))
                viewModel.onSearchEvent(if (it.isBlank()) SearchEvent.ClearQuery else SearchEvent.QueryChanged(it))
            },
            label = { Text("Search flyers, offers and products") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { submit() }),
            modifier = Modifier.fillMaxWidth(),
        )
        // An active search replaces the entry buttons with the Search/Clear/Close row and the
        // search panel.
        if (search.isActive) {
            Row {
                // This runs the same submit as the keyboard's search action: it saves a recent
                // search and opens the results for the selected tab's type.
                TextButton(onClick = submit) { Text("Search") }
                TextButton(onClick = { viewModel.onSearchEvent(SearchEvent.ClearQuery) }) { Text("Clear") }
                TextButton(onClick = { viewModel.onSearchEvent(SearchEvent.ActiveChanged(false)) }) { Text("Close") }
            }
            SearchPanel(search, viewModel, favoriteStoreIds, favoriteTopicIds)
        } else {
            // This sends OpenSearch, which is a separate event from the ActiveChanged(true) that
            // typing sends.
            TextButton(onClick = { viewModel.onSearchEvent(SearchEvent.OpenSearch) }) { Text("Open search") }
            val context = LocalContext.current
            // The permission is read again on each recomposition and travels with LocationClicked,
            // so the event carries the grant state at the moment of the tap.
            val hasLocationPermission = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            // Each label is paired with a fixed event, and tapping sends that event unchanged. For
            // example, "Stories" always sends StoriesClicked(0).
            val entries = listOf(
                "Flyers" to MainEvent.FlyersClicked, "Offers" to MainEvent.OffersClicked, "All categories" to MainEvent.AllCategoriesClicked,
                "Promotions" to MainEvent.PromotionsClicked, "My list" to MainEvent.MyListClicked, "Settings" to MainEvent.SettingsClicked,
                "Home" to MainEvent.HomeClicked, "Stories" to MainEvent.StoriesClicked(0),
                "Topics" to MainEvent.PopularKeywordsClicked(false), "Push settings" to MainEvent.PushSettingsClicked(false),
                "Location" to MainEvent.LocationClicked(false, hasLocationPermission),
            )
            // The list scrolls because eleven buttons may not fit under the search field.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                entries.forEach { (label, event) -> OutlinedButton(onClick = { viewModel.onEvent(event) }) { Text(label) } }
            }
        }
    }
}

/** A search opened with arguments (a "see all" row): runs the query and shows the results. */
@Composable
fun SearchResultsScreen(args: SearchArgs, favoriteStoreIds: Flow<List<Int>> = flowOf(emptyList()), favoriteTopicIds: Flow<List<Int>> = flowOf(emptyList())) {
    val viewModel = mainViewModel()
    // The screen reads the same search state as HomeScreen, so a query opened here replaces the
    // one in the home field.
    val search by viewModel.getSearchFlow().collectAsStateWithLifecycle()
    // Once, on opening: a blank query shows the suggestions; the first results then show the tab that args.type names.
    var opening by rememberSaveable { mutableStateOf(true) }
    // The flag is saved across recreation, so returning to this screen or rotating it does not
    // send the query or pick the tab again.
    LaunchedEffect(args) {
        if (!opening) return@LaunchedEffect
        // The query is skipped when it already matches, so the results already held are reused
        // instead of searching again.
        if (args.searchQuery.isBlank()) viewModel.onSearchEvent(SearchEvent.ClearQuery)
        else if (args.searchQuery != search.query) viewModel.onSearchEvent(SearchEvent.QueryChanged(args.searchQuery))
        // This suspends until a state has results and is not loading. If none arrives, it waits
        // until the effect is cancelled when the screen leaves.
        val results = viewModel.getSearchFlow().first { it.results != null && !it.isLoading }.results!!
        // OFFERS selects the offers tab. Any other content type selects the flyers tab.
        val tab = if (args.type == ContentType.OFFERS) SearchTab.OFFERS else SearchTab.FLYERS
        // The event takes the same arguments as a tab click, with 0 and 0 given as the scroll
        // position of the tab being left.
        if (results.selectedTab != tab) viewModel.onSearchEvent(SearchEvent.TabSelected(tab, 0, 0, results.selectedTab))
        // The flag is cleared only after the tab is chosen. If the screen leaves while it is
        // waiting, the next opening runs the whole sequence again.
        opening = false
    }
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        // The header falls back step by step. For example, an empty header with the query "cheese"
        // shows "cheese", and an empty header with an empty query of type OFFERS shows "Offers".
        Text(args.headerText.ifBlank { args.searchQuery.ifBlank { if (args.type == ContentType.OFFERS) "Offers" else "Flyers" } })
        SearchPanel(search, viewModel, favoriteStoreIds, favoriteTopicIds)
    }
}

/** Suggestions while the query is empty; else the three result tabs with load-more. */
@Composable
fun SearchPanel(search: SearchState, viewModel: MainViewModel, favoriteStoreIds: Flow<List<Int>>, favoriteTopicIds: Flow<List<Int>>) {
    val results = search.results
    // The loading line appears above the suggestions and above the results alike.
    if (search.isLoading) Text("Searching…")
    // When there are no results yet, the panel shows recent and popular searches. Tapping one
    // sends it as the new query, and the early return skips the tab UI.
    if (results == null) {
        if (search.recentSearches.isNotEmpty()) Text("Recent searches")
        search.recentSearches.forEach { q -> TextButton(onClick = { viewModel.onSearchEvent(SearchEvent.QueryChanged(q)) }) { Text(q) } }
        if (search.popularSearches.isNotEmpty()) Text("Popular searches")
        search.popularSearches.forEach { q -> TextButton(onClick = { viewModel.onSearchEvent(SearchEvent.QueryChanged(q)) }) { Text(q) } }
        return
    }
    // The lists start empty until the flows emit, so each row first shows "Follow".
    val followed by favoriteStoreIds.collectAsStateWithLifecycle(emptyList())
    val followedTopics by favoriteTopicIds.collectAsStateWithLifecycle(emptyList())
    // The activity-scoped MainScreenViewModel is read only for its shopping-list item count, which
    // serves as an effect key below.
    val screenViewModel: MainScreenViewModel = viewModel(LocalContext.current as ComponentActivity, factory = containerViewModelFactory)
    val listCount = screenViewModel.uiState.collectAsStateWithLifecycle().value.itemCount
    // The effect is keyed on the list count as well as the offers. Adding or removing any list
    // item therefore sends every listed offer to the view model again.
    LaunchedEffect(listCount, results.offers) { results.offers.forEach { viewModel.onEvent(MainEvent.OfferChanged(it)) } }
    val tab = results.selectedTab
    // The selected tab's saved index and offset give the start position when this list state is
    // first created.
    val listState = rememberLazyListState(
        when (tab) { SearchTab.OFFERS -> results.offersScrollIndex; SearchTab.FLYERS -> results.flyersScrollIndex; SearchTab.TOPICS -> results.topicsScrollIndex },
        when (tab) { SearchTab.OFFERS -> results.offersScrollOffset; SearchTab.FLYERS -> results.flyersScrollOffset; SearchTab.TOPICS -> results.topicsScrollOffset },
    )
    // snapshotFlow emits whenever the first visible index or its offset changes. The effect
    // restarts on a tab change, so each report names the tab being scrolled.
    LaunchedEffect(tab, listState) {
        androidx.compose.runtime.snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collectLatest { (index, offset) -> viewModel.onSearchEvent(SearchEvent.ScrollPositionChanged(index, offset, tab)) }
    }
    // The highlighted tab is the one at position tab.ordinal in the list below, so that list must
    // follow SearchTab's declaration order. A click passes the current position and the current
    // tab, so the tab being left keeps its place.
    TabRow(selectedTabIndex = tab.ordinal) {
        listOf(SearchTab.OFFERS to "Offers (${results.offers.size})", SearchTab.FLYERS to "Flyers (${results.flyers.size})", SearchTab.TOPICS to "Products (${results.topics.size})")
            .forEach { (t, label) ->
                Tab(selected = t == tab, text = { Text(label) }, onClick = {
                    viewModel.onSearchEvent(SearchEvent.TabSelected(t, listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset, tab))
                })
            }
    }
    // One handler serves offers, flyers and topics, since each of them is passed as a FeedItem.
    val click = { item: unnamed.FeedItem -> viewModel.onEvent(MainEvent.FeedItemClicked(item)) }
    LazyColumn(state = listState) {
        when (tab) {
            // Keys carry a type prefix, so offer 12 is keyed "o12" and cannot clash with a flyer
            // or topic that has the same id.
            SearchTab.OFFERS -> items(results.offers, key = { "o${it.id}" }) { offer ->
                Column(Modifier.fillMaxWidth().clickable { click(offer) }.padding(4.dp)) {
                    Text("${offer.name.orEmpty()} ${offer.price.orEmpty()}")
                    Text(offer.storeName.orEmpty())
                    // The button depends on the offer's isOnList flag, so after an add or remove
                    // it changes only when updated results arrive.
                    if (offer.isOnList) TextButton(onClick = { viewModel.onEvent(MainEvent.RemoveOfferFromList(offer)) }) { Text("Remove from list") }
                    else TextButton(onClick = { viewModel.onEvent(MainEvent.AddOfferToList(offer, SEARCH_PAGE, ButtonLocation.SEARCH_TABS)) }) { Text("Add to list") }
                }
            }
            // The indexed variant supplies each flyer's position in the list, which is recorded
            // with its impression.
            SearchTab.FLYERS -> itemsIndexed(results.flyers, key = { _, it -> "f${it.flyerId}" }) { position, flyer ->
                val isFollowed = flyer.storeId in followed
                val impression = FlyerImpression(flyer.flyerId, flyer.storeId, position, SEARCH_PAGE)
                // The impression modifier comes before clickable and padding, so visibility is
                // measured on the whole row.
                Column(Modifier.fillMaxWidth().flyerImpression(impression).clickable { click(flyer) }.padding(4.dp)) {
                    Text("${flyer.storeName} flyer")
                    // Only the first ten characters are shown, for example the date part of a
                    // date-time string.
                    flyer.validUntil?.let { Text("Until ${it.take(10)}") }
                    // The follow state comes from favoriteStoreIds. The tap sends the opposite
                    // state, and the label flips only when that flow emits again.
                    TextButton(onClick = {
                        viewModel.onEvent(MainEvent.FavoriteStoreClicked(flyer.storeId, flyer.storeName, !isFollowed, SEARCH_PAGE, ButtonLocation.SEARCH_TABS))
                    }) { Text(if (isFollowed) "Following ${flyer.storeName}" else "Follow ${flyer.storeName}") }
                }
            }
            SearchTab.TOPICS -> items(results.topics, key = { "t${it.id}" }) { row ->
                val topic = remember(row.id) { Topic(row.id, row.name) }
                // The topic is sent to the view model again whenever the shopping-list count
                // changes.
                LaunchedEffect(listCount, topic) { viewModel.onEvent(MainEvent.TopicChanged(topic)) }
                val isFollowed = row.id in followedTopics
                Column(Modifier.fillMaxWidth().clickable { click(topic) }.padding(4.dp)) {
                    Text("${row.name} (${row.offerCount})")
                    TextButton(onClick = {
                        viewModel.onEvent(MainEvent.FavoriteTopicClicked(row.id, row.name, !isFollowed, SEARCH_PAGE, ButtonLocation.SEARCH_TABS))
                    }) { Text(if (isFollowed) "Following ${row.name}" else "Follow ${row.name}") }
                    if (topic.isOnList) TextButton(onClick = { viewModel.onEvent(MainEvent.RemoveTopicFromList(topic)) }) { Text("Remove from list") }
                    else TextButton(onClick = { viewModel.onEvent(MainEvent.AddTopicToList(topic, SEARCH_PAGE, ButtonLocation.SEARCH_TABS)) }) { Text("Add to list") }
                }
            }
        }
        // This picks the selected tab's has-more flag and the search type that LoadMore fetches
        // for it.
        val (hasMore, type) = when (tab) {
            SearchTab.OFFERS -> results.hasMoreOffers to SearchType.OFFERS_SEARCH
            SearchTab.FLYERS -> results.hasMoreFlyers to SearchType.FLYERS_SEARCH
            SearchTab.TOPICS -> results.hasMoreTopics to SearchType.PRODUCT_KEYWORDS_SEARCH
        }
        // The load-more button sits after the rows, disappears once the tab has no more results,
        // and is disabled while a page is loading.
        if (hasMore) item { Button(onClick = { viewModel.onSearchEvent(SearchEvent.LoadMore(type)) }, enabled = !results.isLoadingMore) { Text("Load more") } }
    }
}
