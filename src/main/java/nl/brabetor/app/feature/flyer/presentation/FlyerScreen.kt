/*
 * Two composables for reading flyers. FlyerScreen starts the view model with the flyer, offer and
 * page from its args, drives a HorizontalPager sized to the state's page list, and reports each
 * new current page back to the view model. Flyer pages show their hotspots; the end page asks for
 * the store's feed and related flyers and offers the next flyer. Taps that leave the screen go
 * through open, which tells the flyer view model before sending the main event. StoreFlyerScreen
 * polls the module until it has either the store's newest flyer, which it shows through
 * FlyerScreen, or the store's offers, which it lists itself.
 */
package nl.brabetor.app.feature.flyer.presentation

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import nl.brabetor.app.core.di.BrowseModule
import nl.brabetor.app.core.presentation.screen.flyerImpression
import nl.brabetor.app.core.presentation.screen.mainViewModel
import nl.brabetor.app.feature.flyer.presentation.viewmodel.FlyerScreenViewModel
import nl.brabetor.app.feature.offer.presentation.OfferRow
import unnamed.ButtonLocation
import unnamed.CoachMarkTarget
import unnamed.ContentType
import unnamed.Feed
import unnamed.FlyerArgs
import unnamed.FlyerCard
import unnamed.FlyerEndPage
import unnamed.FlyerImpression
import unnamed.FlyerPage
import unnamed.FlyerPageArgs
import unnamed.FlyerScreenEffect
import unnamed.FlyerScreenEvent
import unnamed.MainEvent
import unnamed.PageType
import unnamed.toOfferItems

/** The flyer viewer: its pages with their hotspots, then the end page with the store's and related flyers. */
@Composable
fun FlyerScreen(vm: FlyerScreenViewModel, args: FlyerPageArgs, module: BrowseModule, nav: NavHostController) {
    val state by vm.uiState.collectAsStateWithLifecycle()
    val activity = LocalContext.current as? Activity
    val scope = rememberCoroutineScope()
    val main = mainViewModel()
    // The page count is read from the state each time, so the pager follows the page list as it
    // grows or is replaced.
    val pager = rememberPagerState { state.pages.size }
    // Saved across configuration changes, so the jump to the initial page happens only once for
    // this screen.
    var opened by rememberSaveable { mutableStateOf(false) }
    // Restarts the view model whenever the args change.
    LaunchedEffect(args) { vm.start(args.flyerId, args.offerId, args.page) }
    // Only Close is handled here; any other effect is ignored.
    LaunchedEffect(Unit) { vm.effects().collect { if (it == FlyerScreenEffect.Close) nav.popBackStack() } }
    // A replaced flyer sends the pager back to its first page.
    LaunchedEffect(Unit) { vm.flyerReplacedEvents().collect { pager.scrollToPage(0) } }
    // Keyed on whether a flyer is loaded, so it runs when the flyer first arrives and jumps to the
    // initial page only if that has not happened yet.
    LaunchedEffect(state.flyer != null) { if (state.flyer != null && !opened) { pager.scrollToPage(state.initialPage); opened = true } }
    LaunchedEffect(pager, state.pages.size) {
        // snapshotFlow emits the current page first, so after a restart caused by a new page count
        // the current page is reported again; distinctUntilChanged drops repeats within one
        // collection.
        snapshotFlow { pager.currentPage }.distinctUntilChanged().collect {
            vm.onEvent(FlyerScreenEvent.PageSelected(it))
            // Both events are sent for each page change, always with PageSelected first.
            vm.onEvent(FlyerScreenEvent.PageSettled(it))
        }
    }
    // Sent on each resume, including the first.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.onEvent(FlyerScreenEvent.Resumed) }
    // The flyer view model hears OtherScreenOpened before the main view model handles the
    // navigation.
    fun open(event: MainEvent) { vm.onEvent(FlyerScreenEvent.OtherScreenOpened); main.onEvent(event) }
    fun openFlyer(card: FlyerCard) = open(MainEvent.FlyerPageClicked(card.id))
    // Records the card's position within its own list on the flyer page type.
    fun Modifier.seen(card: FlyerCard, position: Int) = flyerImpression(FlyerImpression(card.id, card.storeId, position, PageType.FLYER.value))

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        val flyer = state.flyer
        Row {
            TextButton({ vm.onEvent(FlyerScreenEvent.BackClicked) }) { Text("Back") }
            TextButton({ vm.onEvent(FlyerScreenEvent.StoreNameClicked) }) { Text(flyer?.storeName ?: "") }
            TextButton({ vm.onEvent(FlyerScreenEvent.MenuToggled) }) { Text("Menu") }
        }
        if (state.isLoading) Text("Loading…")
        if (flyer == null) {
            if (!module.isOnline()) Text("You are offline")
            // Without a flyer only the top bar, loading line and offline notice are drawn.
            return@Column
        }
        // The pager index is zero-based, so page 0 shows as "Page 1".
        Text("Page ${pager.currentPage + 1} of ${state.pages.size}")
        if (flyer.isStoreFavorite) Text("Following ${flyer.storeName}")
        // -1 means no offer is highlighted.
        if (state.highlightedOfferId != -1) TextButton({ vm.onEvent(FlyerScreenEvent.HighlightCleared) }) { Text("Highlighted offer ${state.highlightedOfferId}: clear") }
        state.markState?.let { mark ->
            Text(mark.title.asString()); Text(mark.text.asString())
            TextButton(mark.onDismiss) { Text("Got it") }
        }
        Row {
            Button({ scope.launch { pager.scrollToPage(pager.currentPage - 1) } }) { Text("Previous page") }
            Button({ scope.launch { pager.scrollToPage(pager.currentPage + 1) } }) { Text("Next page") }
        }
        // Keys combine flyer id and index, so pages of a different flyer get fresh keys; an index
        // without a page falls back to the bare index.
        HorizontalPager(pager, Modifier.fillMaxWidth().height(420.dp), key = { i -> state.pages.getOrNull(i)?.let { "${it.flyerId}-$i" } ?: i }) { i ->
            Column(Modifier.verticalScroll(rememberScrollState())) {
                when (val page = state.pages.getOrNull(i)) {
                    is FlyerPage -> {
                        AsyncImage(page.imageUrl, "Flyer page ${page.number}", Modifier.fillMaxWidth().height(200.dp))
                        // Only the first hotspot (k == 0) reports its bounds as a coach-mark
                        // target, again after each layout pass.
                        page.hotspots?.items.orEmpty().forEachIndexed { k, spot ->
                            Button(
                                { open(MainEvent.HotspotClicked(spot)) },
                                if (k > 0) Modifier else Modifier.onGloballyPositioned { c ->
                                    vm.onEvent(FlyerScreenEvent.HotspotPositioned(i, CoachMarkTarget(c.boundsInRoot(), null)))
                                },
                            ) { Text((if (spot.offerId == state.highlightedOfferId) "★ " else "") + if (spot.isClickOut) "Open ${spot.url}" else "Offer ${spot.offerId}") }
                        }
                    }
                    is FlyerEndPage -> {
                        // Keyed on the page index, so the three requests are sent when the end
                        // page enters composition, not on recompositions.
                        LaunchedEffect(i) {
                            vm.onEvent(FlyerScreenEvent.StoreFeedRequested(i))
                            vm.onEvent(FlyerScreenEvent.RelatedFlyersRequested(i))
                            vm.onEvent(FlyerScreenEvent.NextFlyerShown)
                        }
                        Text("End of the flyer")
                        page.ad?.let { Text("Advertisement (${it.adUnitId})") }
                        // The button reports its bounds as a coach-mark target each time it is
                        // positioned.
                        Button({ vm.onEvent(FlyerScreenEvent.NextFlyerClicked) }, Modifier.onGloballyPositioned { c ->
                            vm.onEvent(FlyerScreenEvent.NextFlyerButtonPositioned(CoachMarkTarget(c.boundsInRoot(), null)))
                        }) { Text("Next flyer") }
                        Text("More from ${flyer.storeName}")
                        // Only FlyerCard entries of the store feed are listed.
                        page.storeFeed?.items.orEmpty().filterIsInstance<FlyerCard>().forEachIndexed { k, card ->
                            TextButton({ openFlyer(card) }, Modifier.seen(card, k)) { Text("Flyer ${card.id} of ${card.storeName}") }
                        }
                        Text("Related flyers")
                        page.relatedFlyers?.items.orEmpty().forEachIndexed { k, card ->
                            TextButton({ openFlyer(card) }, Modifier.seen(card, k)) { Text("Flyer ${card.id} of ${card.storeName}" + if (card.isFavoriteStore) " ★" else "") }
                        }
                    }
                    // An index with no page yet draws an empty column.
                    null -> Unit
                }
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            TextButton({
                vm.onEvent(FlyerScreenEvent.StoreOffersClicked)
                // flyer is non-null here because of the early return above.
                main.onEvent(MainEvent.StoreClicked(flyer.storeId, ContentType.OFFERS))
            }) { Text("Store offers (${state.offerCount ?: 0})") }
            TextButton({ vm.onEvent(FlyerScreenEvent.MyListClicked); open(MainEvent.MyListClicked) }) { Text("My list (${state.shoppingListCount})") }
            TextButton({ activity?.let { vm.onEvent(FlyerScreenEvent.ShareClicked(it)) } }) { Text("Share") }
            TextButton(
                { main.onEvent(MainEvent.FavoriteStoreClicked(flyer.storeId, flyer.storeName.orEmpty(), !flyer.isStoreFavorite, PageType.FLYER.value, ButtonLocation.MENU_BOTTOM)) },
                Modifier.onGloballyPositioned { c -> vm.onEvent(FlyerScreenEvent.FavoriteButtonPositioned(CoachMarkTarget(c.boundsInRoot(), null))) },
            ) { Text(if (flyer.isStoreFavorite) "Unfollow store" else "Follow store") }
            TextButton({ vm.onEvent(FlyerScreenEvent.PageIndexClicked) }) { Text("Pages") }
        }
    }
}

/** A store's flyer: its newest flyer in the viewer, or (for the offers source) the store's offers. */
@Composable
fun StoreFlyerScreen(vm: FlyerScreenViewModel, args: FlyerArgs, module: BrowseModule, nav: NavHostController) {
    // Plain remember: the fetched result is lost on configuration change and fetched again.
    var flyerId by remember { mutableStateOf<Int?>(null) }
    var offers by remember { mutableStateOf<Feed?>(null) }
    var online by remember { mutableStateOf(true) }
    val main = mainViewModel()
    LaunchedEffect(args) {
        // Polls until either value is set: the offers source fetches the store's offers, any other
        // source its newest flyer id. A null result waits 2 seconds and tries again; the online
        // flag is refreshed on each try, and the loop stops when args change or the screen leaves
        // composition.
        while (flyerId == null && offers == null) {
            online = module.isOnline()
            if (args.sourceType == ContentType.OFFERS) offers = module.storeOffers(args.storeId) else flyerId = module.newestFlyerOf(args.storeId)
            if (flyerId == null && offers == null) delay(2000)
        }
    }
    // Once a flyer id is known, the whole screen becomes the flyer viewer for that flyer, with
    // only the id in its args.
    flyerId?.let { return FlyerScreen(vm, FlyerPageArgs(it), module, nav) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TextButton({ nav.popBackStack() }) { Text("Back") }
        // Until offers arrive, the text depends on the latest connectivity check.
        val feed = offers ?: return@Column Text(if (online) "Loading…" else "You are offline")
        Text("${feed.totalCount} offers")
        feed.items.toOfferItems().forEach { OfferRow(it) { main.onEvent(MainEvent.FeedItemClicked(it)) } }
        // Shown while fewer offers are loaded than the total; the next batch uses the current size
        // as its offset. Example: 20 of 30 loaded asks for offers from offset 20 and appends them.
        if (feed.items.size < feed.totalCount) Button({
            scope.launch { feed.items = feed.items + module.getOffersForStoreUseCase(args.storeId, feed.items.size) }
        }) { Text("Load more offers") }
    }
}
