/*
 * Runs the whole app through MainActivity under Robolectric for the offer screens, the shopping
 * list and topic pages. It also opens the app from an intent that carries a topic link. start
 * writes a city and a finished prompt, launches and waits for home. By default it then adds offer
 * 1001 to the list through the use case, opens the list tab and taps the Cola row, so test bodies
 * begin on the offer_item screen. Screens are recognised by route prefix through
 * Navigator.currentRoute and by substring text.
 */
package nl.brabetor.app.feature.browse

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import nl.brabetor.app.core.presentation.MainActivity
import nl.brabetor.app.start.StartTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.ButtonLocation
import unnamed.City
import unnamed.HomeDestination
import unnamed.Link
import unnamed.LinkType
import unnamed.Navigator
import unnamed.ShoppingListDestination

/** Offer detail, shopping list and topic page, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class OfferListUiTest : StartTestBase() {
    /**
     * The rule sets no content and observes the activity that ActivityScenario launches.
     */
    @get:Rule val rule = createEmptyComposeRule()
    override fun tick() = rule.mainClock.advanceTimeBy(20)

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * The null-safe comparison makes the check false, not a crash, while no route is set yet.
     */
    private fun awaitRoute(prefix: String) = await(prefix, 20_000) { Navigator.currentRoute.value?.startsWith(prefix) == true }

    /**
     * This tap only tries performScrollTo, ignoring its failure when no scrollable parent exists;
     * it does no second scroll of the screen.
     */
    private fun tap(text: String) {
        await(text, 20_000) { shows(text) }
        val node = rule.onAllNodesWithText(text, substring = true)[0]
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Starts the app at home; with [cola], Cola is put on the list and its row in the "Shopping list" tab is opened. */
    private fun start(cola: Boolean = true, block: (ActivityScenario<MainActivity>) -> Unit) {
        // Only the city and the finished prompt are set; the story tutorial and tooltip settings
        // are left as they are.
        runBlocking { container.appSettingsRepository.update { copy(cityState = City("Breda", countryCode = "NL"), isPromptCompleted = true) } }
        ActivityScenario.launch(MainActivity::class.java).use {
            awaitRoute(HomeDestination.route)
            if (cola) {
                // The item is added through the use case on the IO dispatcher, with quantity 1,
                // rather than by tapping; the !! fails the test if offer 1001 cannot be loaded.
                runBlocking(Dispatchers.IO) { container.browse.addItemToShoppingListUseCase.addOffer(container.browse.getOfferUseCase(1001)!!, 1, "offer", ButtonLocation.OFFER_SCREEN) }
                // The first node with exactly this text is clicked to open the list tab.
                rule.onAllNodesWithText("Shopping list")[0].performClick()
                // List rows read as quantity × name, so "1 × Cola" picks the Cola entry just
                // added.
                tap("1 × Cola")
                awaitRoute("offer_item")
            }
            block(it)
        }
    }

    /**
     * Opens the zoom from the offer image, found by its content description, then checks that Back
     * returns to the route passed in.
     */
    private fun zoomAndBack(screen: String) {
        await("image", 20_000) { rule.onAllNodesWithContentDescription("Cola 1.5 litre").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("Cola 1.5 litre")[0].performClick()
        awaitRoute("offer_zoom")
        tap("Back")
        awaitRoute(screen)
    }

    @Test
    fun aShoppingListRowOpensItsItemScreen() = start {
        // From offer_item, Back returns to the list the row was opened from.
        tap("Back")
        awaitRoute(ShoppingListDestination.route)
        // A free-text item is added here; its row opens product_detail, not offer_item, and shows
        // the offers that match the text.
        rule.onNode(hasSetTextAction()).performTextInput("Cheese")
        tap("Add")
        tap("1 × Cheese")
        awaitRoute("product_detail")
        await("its offers", 20_000) { shows("2 offers for Cheese") }
    }

    @Test
    fun theOfferItemScreenRecordsItsPageViewAndRemoveFromListClosesIt() = start {
        // This screen's page-view names the page and has a card_type that begins with the offer id
        // 1001.
        await("page view", 20_000) { events("page-view").any { e -> e["page"] == "shopping_list_item" && e["card_type"].toString().startsWith("1001") } }
        tap("Remove from list")
        awaitRoute(ShoppingListDestination.route)
        // Cola was the only item, so removing it leaves the list empty.
        await("removed", 20_000) { shows("Your list is empty") }
    }

    @Test
    fun tappingAnOffersImageOpensTheZoomAndBackReturnsOnBothScreens() = start {
        zoomAndBack("offer_item")
        tap("Full offer details")
        awaitRoute("offer_details")
        zoomAndBack("offer_details")
    }

    @Test
    fun viewOfferOnlineOpensTheOffersPageInTheBrowser() = start { scenario ->
        tap("Full offer details")
        tap("View offer online")
        var intent: Intent? = null
        // Robolectric records started activities instead of running them; each poll takes the next
        // recorded intent on the activity's thread until one appears.
        await("browser", 20_000) { scenario.onActivity { intent = shadowOf(it).nextStartedActivity }; intent != null }
        // Comparing pairs checks the action and the data string in one assertion.
        assertEquals(Intent.ACTION_VIEW to "https://example.com/buurtmarkt", intent!!.action to intent!!.dataString)
    }

    @Test
    fun theOfferDetailsStoreOffersTitleOpensAllOfTheStoresOffers() = start {
        tap("Full offer details")
        // The store's offer count, 4, is part of the matched label.
        tap("More offers from Buurtmarkt (4) · See all")
        // See all leads to a flyer route that carries query arguments, hence the prefix with a
        // question mark.
        awaitRoute("flyer?")
    }

    @Test
    fun aTopicOpensItsPageWithOffersAndLoadMore() = start(cola = false) {
        // With cola false, the test starts on home with an empty list and searches from there.
        rule.onNode(hasSetTextAction()).performTextInput("wine")
        tap("Products (")
        tap("Wine (4)")
        awaitRoute("topic")
        // The heading counts four offers, but the first load does not show all of them: the port
        // wine appears only after Load more.
        await("offers", 20_000) { shows("4 offers for Wine") && shows("Rosé wine Provence") }
        assertFalse(shows("Port wine Tawny"))
        tap("Load more offers")
        await("more", 20_000) { shows("Port wine Tawny") }
    }

    private fun openTopicLink(id: Int, test: () -> Unit) {
        runBlocking { container.appSettingsRepository.update { copy(cityState = City("Breda", countryCode = "NL")) } }
        // The topic link rides in the launch intent as the notification_link extra; only the city
        // is set beforehand.
        val tap = Intent(app, MainActivity::class.java).putExtra("notification_link", Link(LinkType.TOPIC, id))
        ActivityScenario.launch<MainActivity>(tap).use {
            awaitRoute("topic")
            test()
        }
    }

    @Test
    fun aTopicLinkWithItsIdAloneOpensTheTopicsPage() = openTopicLink(1) { await("the topic's offers", 20_000) { shows("offers for Cola") } }

    @Test
    fun aTopicLinkWithAnUnknownIdListsNoOffers() = openTopicLink(999) {
        // Nothing loads for an unknown id, so there is no event to wait on; three seconds of real
        // time pass before checking that no offers heading appeared.
        val settled = System.currentTimeMillis() + 3_000
        await("the page settled") { System.currentTimeMillis() > settled }
        assertFalse(shows("offers for"))
    }

    @Test
    fun myListFromTheOfferDetailReturnsToTheOfferOnBack() = start { scenario ->
        tap("Full offer details")
        awaitRoute("offer_details")
        tap("My list (")
        awaitRoute(ShoppingListDestination.route)
        pressBack(scenario)
        awaitRoute("offer_details")
        // After back, the offer details must compose again and show the offer's name.
        await("the offer", 20_000) { shows("Cola 1.5 litre") }
    }
}
