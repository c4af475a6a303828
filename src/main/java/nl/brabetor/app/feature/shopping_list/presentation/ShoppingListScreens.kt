/*
 * Shows the shopping list and the item screens it leads to. The list reads rows from the shopping
 * list repository's flow, refreshes them once on entry, and sends add, increase, remove and open
 * actions to the shared MainViewModel. Free-text items and topic pages share TopicOffers, loaded
 * by giving TopicShoppingItemScreenViewModel a TopicShoppingItemArgs. The offer item screen builds
 * its arguments from the stored row matching the offer id, then follows the view model's effects
 * for navigation.
 */
package nl.brabetor.app.feature.shopping_list.presentation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import nl.brabetor.app.core.di.BrowseModule
import nl.brabetor.app.core.presentation.screen.mainViewModel
import nl.brabetor.app.feature.offer.presentation.OfferRow
import nl.brabetor.app.feature.offer.presentation.zoomRoute
import nl.brabetor.app.feature.shopping_list.presentation.viewmodel.OfferShoppingItemScreenViewModel
import nl.brabetor.app.feature.shopping_list.presentation.viewmodel.TopicShoppingItemScreenViewModel
import unnamed.ButtonLocation
import unnamed.MainEvent
import unnamed.OfferItemArgs
import unnamed.OfferShoppingItemEffect
import unnamed.OfferShoppingItemEvent
import unnamed.OfferShoppingItemScreenArgs
import unnamed.OfferZoomSource
import unnamed.PageType
import unnamed.ProductDetailArgs
import unnamed.ProductItem
import unnamed.ShoppingListItem
import unnamed.Topic
import unnamed.TopicArgs
import unnamed.TopicFeedItem
import unnamed.TopicShoppingItemArgs
import unnamed.TopicShoppingItemEvent
import unnamed.toOfferItems

/** The shopping list: free-text items and offers, each opening its item screen, with add and remove. */
@Composable
fun ShoppingListScreen(module: BrowseModule, nav: NavHostController) {
    val repository = module.shoppingListRepository
    val items by repository.observeItems().collectAsStateWithLifecycle(emptyList())
    val main = mainViewModel()
    // Typed text lives in remember, so it is not kept across a configuration change.
    var text by remember { mutableStateOf("") }
    var recent by remember { mutableStateOf(emptyList<String>()) }
    LaunchedEffect(Unit) {
        // Runs in order within one coroutine: recent queries are read once, then the list
        // refreshes. The refreshed rows arrive through the observeItems flow.
        recent = repository.recentSearchQueries()
        repository.refresh(force = true)
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text("My list (${items.size})")
        Row {
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = { Text("New item") })
            Button({
                // The typed text is sent as a topic with id -1 and then cleared. Add stays
                // disabled while the text is blank.
                main.onEvent(MainEvent.AddTopicToList(Topic(-1, text), PageType.SHOPPING_LIST_ITEM.value, ButtonLocation.MENU_TOP))
                text = ""
            }, enabled = text.isNotBlank()) { Text("Add") }
        }
        if (recent.isNotEmpty()) Text("Recent searches: ${recent.joinToString()}")
        if (items.isEmpty()) Text("Your list is empty")
        items.forEach { item ->
            Column {
                // Opens the row through the shared view model, as a ProductItem built from the
                // row.
                TextButton({ main.onEvent(MainEvent.ItemClicked(productItem(item))) }) { Text(label(item)) }
                // Sends the existing row again to raise its amount.
                TextButton({ main.onEvent(MainEvent.AddItemToList(item, PageType.SHOPPING_LIST_ITEM.value, ButtonLocation.MENU_TOP)) }) { Text("+1") }
                // The label names the offer, or the item name when offerName is null or blank.
                TextButton({ main.onEvent(MainEvent.RemoveItemFromList(item)) }) { Text("Remove ${item.offerName?.ifBlank { null } ?: item.name}") }
            }
        }
    }
}

/**
 * Offer rows show amount, offer, price and store. Text rows show amount and name, plus an offer
 * count when above zero. For example, amount 2, name "milk" and 3 offers gives "2 × milk (3
 * offers)", while 0 offers drops the suffix.
 */
private fun label(item: ShoppingListItem) = if (item.isOffer) "${item.amount} × ${item.offerName} · ${item.offerPrice} · ${item.storeName}"
else "${item.amount} × ${item.name}" + if (item.offersForTopic > 0) " (${item.offersForTopic} offers)" else ""

/**
 * isOnSale is true when any offers match the topic, and a missing offer id becomes -1.
 */
private fun productItem(item: ShoppingListItem) = ProductItem(
    item.id, item.name, item.amount, storeId = item.storeId, isChecked = item.completed, isOnSale = item.offersForTopic > 0,
    isOffer = item.isOffer, offerId = item.offerId ?: -1,
)

/** A free-text item: the offers matching its text. */
@Composable
fun TopicShoppingItemScreen(vm: TopicShoppingItemScreenViewModel, args: ProductDetailArgs, nav: NavHostController) {
    LaunchedEffect(args) {
        // The AND with Int.MAX_VALUE clears the sign bit, so the id is never negative. For
        // example, a hash of -5 becomes 2147483643.
        vm.loadArgs(TopicShoppingItemArgs(args.name, args.imageUrl, args.description, args.productId.hashCode() and Int.MAX_VALUE))
        // These run after loadArgs, in this order, and again whenever args change.
        vm.onEvent(TopicShoppingItemEvent.OpenItem)
        vm.onEvent(TopicShoppingItemEvent.SaveSearchQuery)
    }
    TopicOffers(vm, nav)
}

/** A topic's page (a search "Products" row, a topic link): the topic and its offers, found by its name as a text item's are. */
@Composable
fun TopicScreen(vm: TopicShoppingItemScreenViewModel, args: TopicArgs, browse: BrowseModule, nav: NavHostController) {
    // A topic whose name is not found (an unknown id) searches nothing.
    LaunchedEffect(args) { args.name.ifBlank { browse.topicName(args.id) }.takeIf { it.isNotBlank() }?.let { vm.loadArgs(TopicShoppingItemArgs(it)) } }
    TopicOffers(vm, nav)
}

@Composable
private fun TopicOffers(vm: TopicShoppingItemScreenViewModel, nav: NavHostController) {
    // Shared by free-text items and topic pages. It shows whichever topic the view model last
    // loaded.
    val state by vm.state.collectAsStateWithLifecycle()
    val main = mainViewModel()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TextButton({ nav.popBackStack() }) { Text("Back") }
        Text(state.topic.title)
        if (state.topic.isOnList) Text("On your list")
        if (state.isLoading) Text("Loading…")
        // Until a page exists, only the back button, title and status lines are shown.
        val page = state.page ?: return@Column
        Text("${page.totalCount} offers for ${state.topic.name}")
        page.items.toOfferItems().forEach { OfferRow(it) { main.onEvent(MainEvent.FeedItemClicked(it)) } }
        // Same rule as the offer feeds: more pages must exist and fewer items than the total be
        // loaded. The button is disabled during a load.
        if (page.hasMore && page.items.size < page.totalCount) {
            Button({ vm.onEvent(TopicShoppingItemEvent.LoadMoreOffers) }, enabled = !page.isLoading) { Text("Load more offers") }
        }
    }
}

/** An offer on the list: the offer, its related offers, and the way to its full details. */
@Composable
fun OfferShoppingItemScreen(vm: OfferShoppingItemScreenViewModel, args: OfferItemArgs, module: BrowseModule, nav: NavHostController) {
    val state by vm.uiState.collectAsStateWithLifecycle()
    val main = mainViewModel()
    LaunchedEffect(args) {
        // Uses the first stored row with this offer id. Without one, the row's fields stay null,
        // the amount is 0 and the tracking id falls back to the offer id.
        val item = module.shoppingListRepository.getItems().firstOrNull { it.offerId == args.offerId }
        // Arguments are positional, so their order must match OfferShoppingItemScreenArgs.
        vm.setArgs(
            OfferShoppingItemScreenArgs(
                args.offerId.toString(), item?.offerImage, item?.validUntil, item?.normalPrice, null, item?.id, item?.amount ?: 0, null,
                item?.validFrom, item?.offerPrice, null, null, item?.trackingId ?: args.offerId,
            ),
        )
        // Sent after setArgs, in this order, and again whenever args change.
        vm.onEvent(OfferShoppingItemEvent.RefreshShoppingListCount)
        vm.onEvent(OfferShoppingItemEvent.AddToShoppingList)
    }
    LaunchedEffect(Unit) {
        // Navigate opens its route, and any other effect pops the back stack.
        vm.events.collect { if (it is OfferShoppingItemEffect.Navigate) nav.navigate(it.direction.route) else nav.popBackStack() }
    }
    val offer = state.offer
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TextButton({ vm.onEvent(OfferShoppingItemEvent.NavigateBack) }) { Text("Back") }
        if (state.isLoading) Text("Loading…")
        // Tapping the image opens the zoom screen with SHOPPING_LIST_SCREEN as its source.
        AsyncImage(offer.image, offer.name, Modifier.fillMaxWidth().height(160.dp).clickable { nav.navigate(zoomRoute(offer, OfferZoomSource.SHOPPING_LIST_SCREEN)) })
        Text(offer.name.orEmpty())
        Text("Price: ${offer.price}" + (offer.oldPrice?.let { " (was $it)" } ?: ""))
        // take(10) keeps at most the first ten characters of the end date.
        Text("Valid until ${offer.endDate?.take(10)}")
        offer.storeName?.let { Text("Store: $it") }
        // Any navigation for this event comes back through vm.events above.
        Button({ vm.onEvent(OfferShoppingItemEvent.NavigateToShoppingListScreen) }) { Text("Full offer details") }
        offer.flyerId?.let { flyerId ->
            TextButton({
                // The view model is told first. The shared view model then opens the flyer page,
                // with -1 when the page is unknown.
                vm.onEvent(OfferShoppingItemEvent.ViewInFlyer)
                main.onEvent(MainEvent.FlyerPageClicked(flyerId, offer.id, offer.flyerPage ?: -1))
            }) { Text("View in flyer") }
        }
        // CloseOffer goes to this view model before the link is handed to the shared one.
        offer.productLink?.let { TextButton({ vm.onEvent(OfferShoppingItemEvent.CloseOffer); main.onEvent(MainEvent.LinkClicked(it)) }) { Text("View offer online") } }
        // The offer is removed through the shared view model. Going back is then left to the
        // effect that NavigateBack produces.
        Button({ main.onEvent(MainEvent.RemoveOfferFromList(offer)); vm.onEvent(OfferShoppingItemEvent.NavigateBack) }) { Text("Remove from list") }
        // Only topic items are listed, by name.
        state.offerTopics?.items?.filterIsInstance<TopicFeedItem>()?.forEach { Text(it.name) }
        state.relatedOffers?.let { related ->
            Text("Related offers (${related.totalCount})")
            related.offers.toOfferItems().forEach { OfferRow(it) { main.onEvent(MainEvent.FeedItemClicked(it)) } }
            // Related offers use hasNextPage and the loaded offer count against the total, and the
            // button is disabled while a page loads.
            if (related.hasNextPage && related.offers.size < related.totalCount) {
                Button({ vm.onEvent(OfferShoppingItemEvent.LoadMoreRelatedOffers) }, enabled = !related.isLoading) { Text("Load more related offers") }
            }
        }
    }
}
