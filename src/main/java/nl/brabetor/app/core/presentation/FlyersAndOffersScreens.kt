/*
 * Compose screens for tabbed flyer and offer lists and for a zoomed offer image, all driven by
 * ViewModel state. The list shows the active tab's items from the collected state. A tap first
 * lets the list ViewModel select the item, then asks the MainViewModel returned by mainViewModel()
 * to open it through openItem. The generic screen initializes its ViewModel from the navigation
 * arguments before choosing a first tab or tracking the page.
 */
package nl.brabetor.app.core.presentation

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import nl.brabetor.app.core.presentation.screen.flyerImpression
import nl.brabetor.app.core.presentation.screen.mainViewModel
import nl.brabetor.app.core.presentation.ui.PlainButton
import nl.brabetor.app.core.presentation.ui.PlainColumn
import nl.brabetor.app.core.presentation.viewmodel.BaseFlyersAndOffersViewModel
import nl.brabetor.app.core.presentation.viewmodel.GenericFlyersAndOffersScreenViewModel
import nl.brabetor.app.core.presentation.viewmodel.MainViewModel
import nl.brabetor.app.core.presentation.viewmodel.OfferZoomScreenViewModel
import unnamed.BannerTarget
import unnamed.FeedType
import unnamed.FlyerImpression
import unnamed.MainEvent
import unnamed.NavArgs
import unnamed.Offer
import unnamed.OfferZoomScreenArgs
import unnamed.OfferZoomScreenEvent
import unnamed.PageItem

/** Opens a listed flyer at its first page, or a listed offer (MainViewModel's events). */
fun openItem(main: MainViewModel, item: PageItem, isOffer: Boolean) =
    main.onEvent(if (isOffer) MainEvent.FeedItemClicked(Offer(item.id)) else MainEvent.FlyerPageClicked(item.id))

/** The flyers and offers tabs of a list screen; a tapped item is selected (and tracked), then opened. [banners]: the promotions' banner. */
@Composable
fun FlyersAndOffersTabs(vm: BaseFlyersAndOffersViewModel, banners: Boolean = false) {
    val s by vm.state.collectAsState()
    val scope = rememberCoroutineScope()
    val main = mainViewModel()
    PlainColumn(vm.pageTitle.ifEmpty { s.title }) {
        Row {
            if (s.flyersEnabled) PlainButton("Flyers") { vm.selectFeedType(FeedType.FLYERS) }
            if (s.offersEnabled) PlainButton("Offers") { vm.selectFeedType(FeedType.OFFERS) }
        }
        if (banners) PlainButton("All offers") { main.onEvent(MainEvent.BannerClicked(BannerTarget.Offers)) }
        // Any feed type other than FLYERS shows the offers tab, so offers is what every other
        // value gets.
        val offers = s.feedType != FeedType.FLYERS
        Text(if (offers) "Offers" else "Flyers")
        if (s.isLoading) Text("Loading…")
        (if (offers) s.offers else s.flyers).forEachIndexed { position, item ->
            val selected = item.id == (if (offers) s.selectedOfferId else s.selectedFlyerId)
            // Only flyer rows report impressions, each with its position in the list and the
            // source page's key.
            val row = if (offers) Modifier else Modifier.flyerImpression(FlyerImpression(item.id, item.storeId, position, vm.sourcePage.key()))
            // Label example: title Milk with no subtitle, marked favorite and selected, gives
            // "Milk ★ ✓"; when both title and subtitle are present they are joined with a middle
            // dot.
            Button({
                scope.launch {
                    // Selection runs first inside the coroutine, so it finishes before the item is
                    // opened.
                    vm.selectItem(item)
                    openItem(main, item, offers)
                }
            }, row) { Text(listOfNotNull(item.title, item.subtitle).joinToString(" · ") + " ★".takeIf { item.isFavorite }.orEmpty() + " ✓".takeIf { selected }.orEmpty()) }
        }
        // Load more follows the active tab's own has-more flag.
        if (if (offers) s.hasMoreOffers else s.hasMoreFlyers) PlainButton("Load more") { vm.loadMore() }
    }
}

@Composable
fun GenericFlyersAndOffersScreen(vm: GenericFlyersAndOffersScreenViewModel, args: NavArgs, offersFirst: Boolean = false, banners: Boolean = false) {
    // Keyed on args, so new arguments rerun initialization; initialize always runs before any tab
    // choice or page tracking.
    LaunchedEffect(args) {
        vm.initialize(args)
        // The list tracks its page once when it opens (picking a tab tracks it too).
        if (offersFirst) vm.selectFeedType(FeedType.OFFERS) else vm.trackPage(vm.sourcePage)
    }
    FlyersAndOffersTabs(vm, banners)
}

@Composable
fun OfferZoomScreen(vm: OfferZoomScreenViewModel, args: OfferZoomScreenArgs, nav: NavHostController) {
    // Passes the arguments to the ViewModel again whenever they change.
    LaunchedEffect(args) { vm.setArgs(args) }
    PlainColumn(args.offerTitle) {
        AsyncImage(args.imageUrl, args.offerTitle)
        PlainButton("Back") {
            // The back event reaches the ViewModel before the pop removes this screen.
            vm.handleEvent(OfferZoomScreenEvent.BackClicked)
            nav.popBackStack()
        }
    }
}
