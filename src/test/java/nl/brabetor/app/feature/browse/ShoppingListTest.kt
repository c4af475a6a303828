/*
 * Checks the shopping list screen and its two item view models against the test backend and local
 * storage. addCola puts offer 1001 on the list through the add-to-list use case with quantity 1.
 * Tests then read the list screen, the repository, the backend's copy or a view model's state. One
 * test builds a second AppContainer over the same application to see that items persist.
 */
package nl.brabetor.app.feature.browse

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import nl.brabetor.app.core.di.AppContainer
import nl.brabetor.app.feature.shopping_list.presentation.viewmodel.OfferShoppingItemScreenViewModel
import nl.brabetor.app.feature.shopping_list.presentation.viewmodel.TopicShoppingItemScreenViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.flow.first
import org.junit.Test
import unnamed.ButtonLocation
import unnamed.Offer
import unnamed.OfferShoppingItemEffect
import unnamed.OfferShoppingItemEvent
import unnamed.OfferShoppingItemScreenArgs
import unnamed.ShoppingListDestination
import unnamed.TopicShoppingItemArgs
import unnamed.TopicShoppingItemEvent

class ShoppingListTest : ScreenTest() {
    /**
     * A getter, so each use reads the repository from the current browse module.
     */
    private val list get() = browse.shoppingListRepository

    private fun addCola() = io { browse.addItemToShoppingListUseCase.addOffer(browse.getOfferUseCase(1001)!!, 1, "offer", ButtonLocation.OFFER_SCREEN) }

    @Test
    fun theListShowsAnOfferAndATextItemKeepsThemAcrossARestartAndSyncs() {
        addCola()
        show(ShoppingListDestination)
        rule.onNodeWithText("New item").performTextInput("Cheese")
        click("Add")
        await("1 × Cheese")
        assertTrue(has("1 × Cola 1.5 litre · 1.50 · Buurtmarkt"))
        // The backend's names are sorted because their order is not checked there, while the local
        // order below is checked.
        waitUntil("synced") { io { container.api.getShoppingList() }.map { it.name }.sorted() == listOf("Cheese", "Cola 1.5 litre") }
        // A new AppContainer over the same app reads the items back from storage, as after a
        // restart.
        val restarted = AppContainer(app).browse.shoppingListRepository
        // Local order puts the offer added first, then Cheese.
        assertEquals(listOf("Cola 1.5 litre", "Cheese"), io { restarted.getItems() }.map { it.name })
    }

    @Test
    fun removingAnItemUpdatesTheListAndItsCount() {
        addCola()
        io { list.addTopic("Coffee", 1) }
        show(ShoppingListDestination)
        // The title carries the item count: 2, for the offer plus Coffee.
        await("My list (2)")
        click("Remove Coffee")
        await("My list (1)")
        assertTrue(!has("1 × Coffee"))
        assertEquals(1, io { list.getItems() }.size)
    }

    @Test
    fun aTextItemListsMatchingOffersStoresTheirCountAndRemembersTheSearch() {
        io { list.addTopic("Cheese", 1) }
        val vm = vm<TopicShoppingItemScreenViewModel>()
        vm.loadArgs(TopicShoppingItemArgs("Cheese"))
        waitUntil("offers") { vm.state.value.page != null }
        // Cheese matches offers 1003 and 2002; the ids are sorted because the page's order is not
        // checked.
        assertEquals(listOf(1003, 2002), vm.state.value.page!!.items.map { (it as Offer).id }.sorted())
        // The view model writes the match count, 2, back onto the single list item.
        waitUntil("count stored") { io { list.getItems() }.single().offersForTopic == 2 }
        vm.onEvent(TopicShoppingItemEvent.SaveSearchQuery)
        waitUntil("search remembered") { io { list.recentSearchQueries() } == listOf("Cheese") }
    }

    @Test
    fun anOfferItemShowsItsOfferAndRelatedOffersWithLoadMoreAndOpensTheFullDetails() {
        addCola()
        val vm = vm<OfferShoppingItemScreenViewModel>()
        vm.setArgs(OfferShoppingItemScreenArgs("1001", itemId = 1001))
        waitUntil("offer") { vm.uiState.value.offer.name == "Cola 1.5 litre" && vm.uiState.value.relatedOffers != null }
        // Three related offers come first, and four after LoadMoreRelatedOffers.
        assertEquals(3, vm.uiState.value.relatedOffers!!.offers.size)
        assertTrue("topics of the loaded offer's topic", vm.uiState.value.offerTopics!!.items.isNotEmpty())
        vm.onEvent(OfferShoppingItemEvent.LoadMoreRelatedOffers)
        waitUntil("more related") { vm.uiState.value.relatedOffers!!.offers.size == 4 }
        var effect: OfferShoppingItemEffect? = null
        // first() suspends until the view model emits its first effect after the event.
        io { vm.onEvent(OfferShoppingItemEvent.NavigateToShoppingListScreen); effect = vm.events.first() }
        // Despite the event's name, the navigation goes to offer_details for offer 1001.
        assertTrue(effect.toString(), (effect as OfferShoppingItemEffect.Navigate).direction.route.startsWith("offer_details?currentOfferId=1001"))
    }
}
