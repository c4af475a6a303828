/*
 * Launches the full MainActivity with settings preset so the app starts at Home. It then taps
 * through to catalog lists and checks routes, snackbars, follow state and tracking events. open
 * writes settings before launch, waits for the Home route through Navigator.currentRoute, runs an
 * optional setup step, then opens the entry and waits for its text. tap and shows are the shared
 * click and lookup helpers. The scenario is kept so close can shut the activity after each test.
 */
package nl.brabetor.app.catalog

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import nl.brabetor.app.core.presentation.MainActivity
import nl.brabetor.app.start.StartTestBase
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.City
import unnamed.HomeDestination
import unnamed.Navigator

/** The catalog lists from the app's start: rows and buttons send MainViewModel's events. */
@RunWith(RobolectricTestRunner::class)
class CatalogUiTest : StartTestBase() {
    /**
     * The empty rule hosts no content of its own; it attaches to the activity that
     * ActivityScenario launches.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val route get() = Navigator.currentRoute.value
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Overrides the base class's tick to move this rule's main clock forward 20 ms at a time.
     */
    override fun tick() = rule.mainClock.advanceTimeBy(20)

    @After
    fun close() { scenario?.close() }

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Starts the app (city picked, welcome prompt done), [before] at Home, taps [tab] if given, then [entry], and waits for [text]. */
    private fun open(entry: String, text: String, tab: String? = null, before: () -> Unit = {}) {
        // Settings are written before launch so the activity starts with a city and the prompt
        // done. runBlocking makes the update finish before MainActivity starts.
        runBlocking { container.appSettingsRepository.update { copy(cityState = City("Breda", countryCode = "NL"), isPromptCompleted = true) } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The first start gets an explicit 20_000 limit while the Home route is awaited.
        await("home", 20_000) { route == HomeDestination.route }
        before()
        // A tab label may match more than one node, so the first match is clicked.
        tab?.let { rule.onAllNodesWithText(it)[0].performClick() }
        await(entry) { shows(entry) }
        rule.onNodeWithText(entry).performScrollTo().performClick()
        await(text) { shows(text) }
    }

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun promotionsBannerOpensTheOffersSuggestionsWhateverHomeSearchedLast() {
        // The setup block searches from Home and then closes the flyers view. This shows that All
        // offers opens suggestions no matter what Home searched last.
        open("Promotions", "All offers") {
            rule.onNode(hasSetTextAction()).performTextInput("paint")
            await("results") { shows("Flyers (") }
            rule.onNodeWithText("Flyers (", substring = true).performClick()
            await("flyers") { shows("Bouwhuis flyer") }
            rule.onNodeWithText("Close").performClick()
        }
        tap("All offers")
        // The route prefix, the suggestions text and the absence of the earlier flyer are checked
        // together, so a stale result page fails the wait.
        await("suggestions") { route?.startsWith("search_results") == true && shows("Popular searches") && !shows("Bouwhuis flyer") }
        rule.onNodeWithText("cola").performClick()
        await("cola's offers on the Offers tab") { shows("Cola 1.5 litre") }
    }

    @Test
    fun flyerRowScrolledIntoViewIsTrackedAndOpensTheFlyerPage() {
        open("Flyers", "Slagerij Stam")
        // Before scrolling, no impression with this id may exist. The impression must follow the
        // row becoming visible, not the list loading.
        assertTrue(events("impression").none { it["id"] == "10" })
        rule.onNodeWithText("Slagerij Stam", substring = true).performScrollTo()
        await("impression") { events("impression").any { it["id"] == "10" } }
        rule.onNodeWithText("Slagerij Stam", substring = true).performClick()
        await("flyer page") { route?.startsWith("flyer_page") == true }
    }

    @Test
    fun followingAStoreFromTheStoresListShowsTheSnackbar() {
        open("Stores", "Follow Versplein", tab = "More")
        tap("Follow Versplein")
        await("snackbar") { shows("Versplein is added to your favourites") }
    }

    @Test
    fun followingATopicFromTheTopicsOverviewFollowsIt() {
        open("Topics", "Follow Cola")
        tap("Follow Cola")
        await("followed") { shows("Following Cola") }
        // Reads the favourite topics from the backend on the IO dispatcher, so the follow is
        // confirmed on the server and not only by the button label.
        assertTrue(runBlocking(Dispatchers.IO) { container.api.getFavoriteTopics() }.any { it.id == 1 })
    }

    @Test
    fun openingACategoryRecordsItsPageView() {
        open("All categories", "Supermarkets")
        tap("Supermarkets")
        // The id is compared through its text, so the check does not depend on which numeric type
        // the event map holds.
        await("page view") { events("page-view").any { it["page"] == "category_flyers" && it["category_id"].toString().startsWith("1") } }
    }
}
