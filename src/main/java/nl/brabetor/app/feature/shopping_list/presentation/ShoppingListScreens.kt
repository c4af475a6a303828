package nl.brabetor.app.feature.shopping_list.presentation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import nl.brabetor.app.core.di.BrowseModule
import nl.brabetor.app.feature.offer.presentation.OfferRow
import nl.brabetor.app.feature.shopping_list.presentation.viewmodel.OfferShoppingItemScreenViewModel
import nl.brabetor.app.feature.shopping_list.presentation.viewmodel.TopicShoppingItemScreenViewModel
import unnamed.FlyerPageArgs
import unnamed.FlyerPageDestination
import unnamed.OfferDetailDestination
import unnamed.OfferItemArgs
import unnamed.OfferItemDestination
import unnamed.OfferShoppingItemEffect
import unnamed.OfferShoppingItemEvent
import unnamed.OfferShoppingItemScreenArgs
import unnamed.ProductDetailArgs
import unnamed.ProductDetailDestination
import unnamed.ShoppingListItem
import unnamed.TopicFeedItem
import unnamed.TopicShoppingItemArgs
import unnamed.TopicShoppingItemEvent
import unnamed.toOfferItems

/** The shopping list: free-text items and offers, each opening its item screen, with add and remove. */
@Composable
fun ShoppingListScreen(module: BrowseModule, nav: NavHostController) {
    val repository = module.shoppingListRepository
    val items by repository.observeItems().collectAsStateWithLifecycle(emptyList())
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    var recent by remember { mutableStateOf(emptyList<String>()) }
    LaunchedEffect(Unit) {
        recent = repository.recentSearchQueries()
        repository.refresh(force = true)
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text("My list (${items.size})")
        Row {
            OutlinedTextField(text, { text = it }, label = { Text("New item") })
            Button({ scope.launch { module.addTextItem(text); text = "" } }, enabled = text.isNotBlank()) { Text("Add") }
        }
        if (recent.isNotEmpty()) Text("Recent searches: ${recent.joinToString()}")
        if (items.isEmpty()) Text("Your list is empty")
        items.forEach { item ->
            Row {
                TextButton({ nav.navigate(itemRoute(item)) }) { Text(label(item)) }
                TextButton({ scope.launch { repository.removeItem(item.id, item.amount) } }) { Text("Remove ${item.offerName?.ifBlank { null } ?: item.name}") }
            }
        }
    }
}

private fun label(item: ShoppingListItem) = if (item.isOffer) "${item.amount} × ${item.offerName} · ${item.offerPrice} · ${item.storeName}"
else "${item.amount} × ${item.name}" + if (item.offersForTopic > 0) " (${item.offersForTopic} offers)" else ""

private fun itemRoute(item: ShoppingListItem) = if (item.isOffer) OfferItemDestination.create(OfferItemArgs(item.offerId!!, item.storeId, item.completed, null)).route
else ProductDetailDestination.create(
    ProductDetailArgs(item.id, item.name, item.amount, null, null, null, item.storeId, item.completed, null, item.offersForTopic > 0, null, null, null),
).route

/** A free-text item: the offers matching its text. */
@Composable
fun TopicShoppingItemScreen(vm: TopicShoppingItemScreenViewModel, args: ProductDetailArgs, nav: NavHostController) {
    val state by vm.state.collectAsStateWithLifecycle()
    LaunchedEffect(args) {
        vm.loadArgs(TopicShoppingItemArgs(args.name, args.imageUrl, args.description, args.productId.hashCode() and Int.MAX_VALUE))
        vm.onEvent(TopicShoppingItemEvent.OpenItem)
        vm.onEvent(TopicShoppingItemEvent.SaveSearchQuery)
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TextButton({ nav.popBackStack() }) { Text("Back") }
        Text(state.topic.title)
        if (state.topic.isOnList) Text("On your list")
        if (state.isLoading) Text("Loading…")
        val page = state.page ?: return@Column
        Text("${page.totalCount} offers for ${state.topic.name}")
        page.items.toOfferItems().forEach { OfferRow(it) { nav.navigate(OfferDetailDestination.create(it.id).route) } }
        if (page.hasMore && page.items.size < page.totalCount) {
            Button({ vm.onEvent(TopicShoppingItemEvent.LoadMoreOffers) }, enabled = !page.isLoading) { Text("Load more offers") }
        }
    }
}

/** An offer on the list: the offer, its related offers, and the way to its full details. */
@Composable
fun OfferShoppingItemScreen(vm: OfferShoppingItemScreenViewModel, args: OfferItemArgs, module: BrowseModule, nav: NavHostController) {
    val state by vm.uiState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    LaunchedEffect(args) {
        val item = module.shoppingListRepository.getItems().firstOrNull { it.offerId == args.offerId }
        vm.setArgs(
            OfferShoppingItemScreenArgs(
                args.offerId.toString(), item?.offerImage, item?.validUntil, item?.normalPrice, null, item?.id, item?.amount ?: 0, null,
                item?.validFrom, item?.offerPrice, null, null, item?.trackingId ?: args.offerId,
            ),
        )
        vm.onEvent(OfferShoppingItemEvent.RefreshShoppingListCount)
    }
    LaunchedEffect(Unit) {
        vm.events.collect { if (it is OfferShoppingItemEffect.Navigate) nav.navigate(it.direction.route) else nav.popBackStack() }
    }
    val offer = state.offer
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TextButton({ vm.onEvent(OfferShoppingItemEvent.NavigateBack) }) { Text("Back") }
        if (state.isLoading) Text("Loading…")
        AsyncImage(offer.image, offer.name, Modifier.height(160.dp))
        Text(offer.name.orEmpty())
        Text("Price: ${offer.price}" + (offer.oldPrice?.let { " (was $it)" } ?: ""))
        Text("Valid until ${offer.endDate?.take(10)}")
        offer.storeName?.let { Text("Store: $it") }
        Button({ vm.onEvent(OfferShoppingItemEvent.NavigateToShoppingListScreen) }) { Text("Full offer details") }
        offer.flyerId?.let { flyerId ->
            TextButton({
                vm.onEvent(OfferShoppingItemEvent.ViewInFlyer)
                nav.navigate(FlyerPageDestination.create(FlyerPageArgs(flyerId, offer.id, offer.flyerPage ?: -1)).route)
            }) { Text("View in flyer") }
        }
        Button({ scope.launch { module.shoppingListRepository.removeOffer(offer.id); nav.popBackStack() } }) { Text("Remove from list") }
        state.offerTopics?.items?.filterIsInstance<TopicFeedItem>()?.forEach { Text(it.name) }
        state.relatedOffers?.let { related ->
            Text("Related offers (${related.totalCount})")
            related.offers.toOfferItems().forEach { OfferRow(it) { nav.navigate(OfferDetailDestination.create(it.id).route) } }
            if (related.hasNextPage && related.offers.size < related.totalCount) {
                Button({ vm.onEvent(OfferShoppingItemEvent.LoadMoreRelatedOffers) }, enabled = !related.isLoading) { Text("Load more related offers") }
            }
        }
    }
}
