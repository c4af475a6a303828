package nl.brabetor.app.core.presentation

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import nl.brabetor.app.core.presentation.navigation.navigateTo
import nl.brabetor.app.core.presentation.ui.PlainButton
import nl.brabetor.app.core.presentation.ui.PlainColumn
import nl.brabetor.app.core.presentation.viewmodel.BaseFlyersAndOffersViewModel
import nl.brabetor.app.core.presentation.viewmodel.GenericFlyersAndOffersScreenViewModel
import nl.brabetor.app.core.presentation.viewmodel.OfferZoomScreenViewModel
import unnamed.FeedType
import unnamed.FlyerPageArgs
import unnamed.FlyerPageDestination
import unnamed.NavArgs
import unnamed.OfferDetailDestination
import unnamed.OfferZoomScreenArgs
import unnamed.OfferZoomScreenEvent
import unnamed.PageItem

/** Opens a listed flyer at its first page, or a listed offer. */
fun openItem(nav: NavHostController, item: PageItem, isOffer: Boolean) =
    nav.navigateTo(if (isOffer) OfferDetailDestination.create(item.id) else FlyerPageDestination.create(FlyerPageArgs(item.id)))

/** The flyers and offers tabs of a list screen; a tapped item is selected (and tracked), then opened. */
@Composable
fun FlyersAndOffersTabs(vm: BaseFlyersAndOffersViewModel, open: (PageItem, Boolean) -> Unit) {
    val s by vm.state.collectAsState()
    val scope = rememberCoroutineScope()
    PlainColumn(vm.pageTitle.ifEmpty { s.title }) {
        Row {
            if (s.flyersEnabled) PlainButton("Flyers") { vm.selectFeedType(FeedType.FLYERS) }
            if (s.offersEnabled) PlainButton("Offers") { vm.selectFeedType(FeedType.OFFERS) }
        }
        val offers = s.feedType != FeedType.FLYERS
        Text(if (offers) "Offers" else "Flyers")
        if (s.isLoading) Text("Loading…")
        (if (offers) s.offers else s.flyers).forEach { item ->
            val selected = item.id == (if (offers) s.selectedOfferId else s.selectedFlyerId)
            PlainButton(listOfNotNull(item.title, item.subtitle).joinToString(" · ") + " ★".takeIf { item.isFavorite }.orEmpty() + " ✓".takeIf { selected }.orEmpty()) {
                scope.launch {
                    vm.selectItem(item)
                    open(item, offers)
                }
            }
        }
        if (if (offers) s.hasMoreOffers else s.hasMoreFlyers) PlainButton("Load more") { vm.loadMore() }
    }
}

@Composable
fun GenericFlyersAndOffersScreen(vm: GenericFlyersAndOffersScreenViewModel, args: NavArgs, nav: NavHostController, offersFirst: Boolean = false) {
    LaunchedEffect(args) {
        vm.initialize(args)
        if (offersFirst) vm.selectFeedType(FeedType.OFFERS)
    }
    FlyersAndOffersTabs(vm) { item, offer -> openItem(nav, item, offer) }
}

@Composable
fun OfferZoomScreen(vm: OfferZoomScreenViewModel, args: OfferZoomScreenArgs, nav: NavHostController) {
    LaunchedEffect(args) { vm.setArgs(args) }
    PlainColumn(args.offerTitle) {
        AsyncImage(args.imageUrl, args.offerTitle)
        PlainButton("Back") {
            vm.handleEvent(OfferZoomScreenEvent.BackClicked)
            nav.popBackStack()
        }
    }
}
