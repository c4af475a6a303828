/*
 * Shows an offer's details and provides the feed and row pieces that the shopping-list screens
 * reuse. OfferScreen starts OfferScreenViewModel for the given id and reacts to its effects:
 * Navigate opens a route and any other effect pops the back stack. Screen-specific events go to
 * OfferScreenViewModel, while list, follow, flyer and link actions go to the shared MainViewModel,
 * and some taps notify both in order. The follow state comes from the favorites repository's flow,
 * not from the offer.
 */
package nl.brabetor.app.feature.offer.presentation

import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import nl.brabetor.app.core.di.BrowseModule
import nl.brabetor.app.core.presentation.screen.mainViewModel
import nl.brabetor.app.core.presentation.viewmodel.MainViewModel
import nl.brabetor.app.feature.offer.presentation.viewmodel.OfferScreenViewModel
import unnamed.ButtonLocation
import unnamed.FeaturedStoreSection
import unnamed.Feed
import unnamed.FeedAlias
import unnamed.FeedSection
import unnamed.FeedType
import unnamed.MainEvent
import unnamed.Offer
import unnamed.OfferScreenEffect
import unnamed.OfferScreenEvent
import unnamed.OfferZoomDestination
import unnamed.OfferZoomScreenArgs
import unnamed.OfferZoomSource
import unnamed.TopicFeedItem
import unnamed.TrackingPage
import unnamed.toOfferItems

/** Offer detail: price, validity and store, list and follow actions, share, related topics and offers. */
@Composable
fun OfferScreen(vm: OfferScreenViewModel, offerId: Int, isHotspot: Boolean, module: BrowseModule, nav: NavHostController) {
    val state by vm.uiStateFlow.collectAsStateWithLifecycle()
    // Starts as an empty list until the first emission, so the store reads as not followed until
    // then.
    val followed by module.favoriteRepository.favorites().collectAsStateWithLifecycle(emptyList())
    // A plain cast without the wrapper walk of findActivity. When the context is not an Activity,
    // the share tap does nothing.
    val activity = LocalContext.current as? Activity
    val main = mainViewModel()
    // Keyed on offerId only: a new id restarts loading, but a change of isHotspot alone does not.
    LaunchedEffect(offerId) { vm.start(offerId, isHotspot) }
    LaunchedEffect(Unit) {
        // Any effect other than Navigate pops the back stack.
        vm.events.collect { if (it is OfferScreenEffect.Navigate) nav.navigate(it.destination.route) else nav.popBackStack() }
    }
    // Resumed is sent on every resume.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.onEvent(OfferScreenEvent.Resumed) }
    val offer = state.offer
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TextButton({ vm.onEvent(OfferScreenEvent.CloseClicked) }) { Text("Close") }
        if (state.isLoading) Text("Loading…")
        // An id of -1 means no offer is loaded. The screen then shows only Close, the loading line
        // and, when offline, a notice.
        if (offer.id == -1) {
            if (!module.isOnline()) Text("You are offline")
            return@Column
        }
        // Tapping the image opens the zoom screen with OFFER_SCREEN as its source.
        AsyncImage(offer.image, offer.name, Modifier.fillMaxWidth().height(160.dp).clickable { nav.navigate(zoomRoute(offer, OfferZoomSource.OFFER_SCREEN)) })
        Text(offer.name.orEmpty())
        offer.subTitle?.let { Text(it) }
        Text("Price: ${offer.price}")
        // The discount is added in parentheses only when present. For example, oldPrice "2,99"
        // with discount "-33%" gives "Was: 2,99 (-33%)".
        offer.oldPrice?.let { Text("Was: $it" + (offer.discount?.let { d -> " ($d)" } ?: "")) }
        // take(10) keeps at most the first ten characters of each date string.
        Text("Valid from ${offer.startDate?.take(10)} until ${offer.endDate?.take(10)}")
        // One tap sends StoreNameClicked and then StoreClicked.
        TextButton({ vm.onEvent(OfferScreenEvent.StoreNameClicked); vm.onEvent(OfferScreenEvent.StoreClicked) }) { Text("Store: ${offer.storeName}") }
        // The list state of the offer decides whether the tap adds or removes.
        Button({ main.onEvent(if (offer.isOnList) MainEvent.RemoveOfferFromList(offer) else MainEvent.AddOfferToList(offer, TrackingPage.OFFER.value, ButtonLocation.OFFER_SCREEN)) }) {
            Text(if (offer.isOnList) "Remove from list" else "Add to list")
        }
        // Following is true when the store id is among the collected favorites. The tap sends the
        // opposite value as the wanted state.
        val following = offer.storeId in followed
        Button({ main.onEvent(MainEvent.FavoriteStoreClicked(offer.storeId, offer.storeName.orEmpty(), !following, TrackingPage.OFFER.value, ButtonLocation.OFFER_SCREEN)) }) { Text(if (following) "Unfollow store" else "Follow store") }
        Button({ activity?.let { vm.onEvent(OfferScreenEvent.ShareClicked(it)) } }) { Text("Share") }
        // A missing flyer page is sent as -1.
        offer.flyerId?.let { flyerId ->
            TextButton({ main.onEvent(MainEvent.FlyerPageClicked(flyerId, offer.id, offer.flyerPage ?: -1)) }) { Text("View in flyer") }
        }
        // ViewOfferClicked goes to this screen's view model before the url is handed to the shared
        // one.
        offer.clickoutUrl?.let { TextButton({ vm.onEvent(OfferScreenEvent.ViewOfferClicked); main.onEvent(MainEvent.UrlClicked(it)) }) { Text("View offer online") } }
        TextButton({ vm.onEvent(OfferScreenEvent.ExpandToggled) }) { Text(if (state.isExpanded) "Less" else "More") }
        // The description appears only while expanded.
        if (state.isExpanded) offer.description?.let { Text(it) }
        TextButton({ vm.onEvent(OfferScreenEvent.MyListClicked); main.onEvent(MainEvent.MyListClicked) }) { Text("My list (${state.shoppingListCount})") }
        state.banner?.let { Text("Advertisement (${it.adUnitId})") }
        // Only topic items are kept. The heading is hidden when none are left.
        state.relatedTopics?.items?.filterIsInstance<TopicFeedItem>()?.takeIf { it.isNotEmpty() }?.let { topics ->
            Text("Related products")
            topics.forEach { Text(it.name + " (${it.offerCount})" + if (it.isFavorite) " ★" else "") }
        }
        // The related feed loads more under the RELATED_OFFERS key.
        OfferFeed(FeedSection(FeedAlias.RECOMMENDED_OFFERS.value, "Related offers", offer.topicName), state.relatedOffers, main) {
            vm.onEvent(OfferScreenEvent.LoadMore(FeedType.RELATED_OFFERS.key))
        }
        // Loading more store offers sends StoreOffersClicked first, then LoadMore with the
        // STORE_OFFERS key.
        OfferFeed(FeaturedStoreSection(FeedAlias.FEATURED_STORE.value, "More offers from ${offer.storeName}", offer.storeId), state.storeOffers, main) {
            vm.onEvent(OfferScreenEvent.StoreOffersClicked)
            vm.onEvent(OfferScreenEvent.LoadMore(FeedType.STORE_OFFERS.key))
        }
    }
}

/** A titled offer row: the title opens all of its offers ("see all"), a row its offer. */
@Composable
private fun OfferFeed(section: FeedSection, feed: Feed?, main: MainViewModel, loadMore: () -> Unit) {
    // A feed that has not loaded shows nothing, not even its title.
    feed ?: return
    val title = section.title
    // The title tap passes the whole section to the shared view model for a see-all view.
    TextButton({ main.onEvent(MainEvent.FeedTitleClicked(section)) }) { Text("$title (${feed.totalCount}) · See all") }
    feed.items.toOfferItems().forEach { OfferRow(it) { main.onEvent(MainEvent.FeedItemClicked(it)) } }
    // Shown only when more pages exist and fewer items than the total are loaded, and disabled
    // while a page loads. For example, 20 of 45 with hasMore shows the button, while 45 of 45
    // hides it.
    if (feed.hasMore && feed.items.size < feed.totalCount) Button(loadMore, enabled = !feed.isLoading) { Text("Load more: $title") }
}

/** The route of an offer's image zoom. */
fun zoomRoute(offer: Offer, source: OfferZoomSource) = OfferZoomDestination.create(OfferZoomScreenArgs(offer.id, offer.name.orEmpty(), offer.image, source)).route

@Composable
fun OfferRow(offer: Offer, open: () -> Unit) {
    // Label is name and price, plus the store when it is known and a check mark when the offer is
    // on the list.
    TextButton(open) { Text("${offer.name} · ${offer.price}" + (offer.storeName?.let { " · $it" } ?: "") + if (offer.isOnList) " ✓" else "") }
}
