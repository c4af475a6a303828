/*
 * Launches MainActivity with a city already chosen and drives Home through Compose finders. It
 * checks routes from Navigator, the settings repositories, view-model state, and the backend
 * replacement's events and API. home writes the settings, launches the activity, and can also
 * search and open a results tab; it returns the ActivityScenario, which each test closes through
 * use. tick is overridden to advance the Compose main clock by 20 ms per call.
 */
package nl.brabetor.app.core.presentation

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import nl.brabetor.app.core.presentation.viewmodel.MainScreenViewModel
import nl.brabetor.app.start.StartTestBase
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.City
import unnamed.HomeDestination
import unnamed.Navigator

/** Home's entries and search, from the app's start (a city chosen) against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class HomeUiTest : StartTestBase() {
    /**
     * An empty compose rule attaches to whichever activity the test launches itself, which home
     * does through ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Read on every access, so waits see navigation as it happens.
     */
    private val route get() = Navigator.currentRoute.value
    /**
     * Re-read on every access, so the city and distance are seen after they are saved.
     */
    private val settings get() = container.appSettingsRepository.current()

    override fun tick() = rule.mainClock.advanceTimeBy(20)

    /**
     * Matches by substring, and fetchSemanticsNodes returns without asserting, so this can be
     * polled inside await without throwing while the text is still missing.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Takes the first of possibly several matches (a label like "Follow " can match many stores)
     * and scrolls it into view before clicking.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text, substring = true)[0].performScrollTo().performClick()

    /** Starts the app at Home; with [query], searches it and opens the results tab [tab]. */
    private fun home(query: String? = null, tab: String? = null, promptDone: Boolean = true): ActivityScenario<MainActivity> {
        // Written before launch, so the app starts with the city already chosen. promptDone=false
        // leaves the welcome prompt pending for the one test that needs it.
        runBlocking { container.appSettingsRepository.update { copy(cityState = City("Breda", countryCode = "NL"), isPromptCompleted = promptDone) } }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // A longer wait than the others, because it includes the activity's start-up.
        await("home", 20_000) { route == HomeDestination.route }
        // The "Offers (" tab label with its count shows up once search results have arrived.
        query?.let { rule.onNode(hasSetTextAction()).performTextInput(it); await("results") { shows("Offers (") } }
        // Matched by substring, since the tab labels also carry counts.
        tab?.let { rule.onNodeWithText(it, substring = true).performClick() }
        return scenario
    }

    /**
     * The common pattern for Home entries: scroll to the entry, click it, then wait for the route
     * prefix and the screen's text together, so both the navigation and the content are checked.
     */
    private fun opensFromHome(entry: String, screen: String, text: String) = home().use {
        rule.onNodeWithText(entry).performScrollTo().performClick()
        await(entry) { route?.startsWith(screen) == true && shows(text) }
    }

    @Test
    fun locationOpensFromHomeAndSavesThePickedCityAndDistance() = home().use {
        rule.onNodeWithText("Location").performScrollTo().performClick()
        // Matched by prefix, like the other routes here, so any part after the screen name does
        // not matter.
        await("cities") { route?.startsWith("location") == true && shows("Tilburg") }
        click("Tilburg")
        // Picking a city saves it and returns to Home; both are awaited in one condition.
        await("city saved") { settings.city.name == "Tilburg" && route == HomeDestination.route }
        rule.onNodeWithText("Location").performScrollTo().performClick()
        await("distances") { shows("50 km") }
        // assertIsDisplayed makes sure the option is really on screen after scrolling, not just
        // present in the tree.
        rule.onNodeWithText("50 km").performScrollTo().assertIsDisplayed().performClick()
        click("Save distance")
        await("distance saved") { settings.city.distance == 50 }
        // The city is checked again to show that saving the distance did not reset it.
        assertEquals("Tilburg", settings.city.name)
    }

    @Test
    fun storiesOpenFromHome() = opensFromHome("Stories", "stories", "Story 1 of")

    @Test
    fun topicsOverviewOpensFromHome() = opensFromHome("Topics", "popular_keywords", "This week")

    @Test
    fun pushSettingsOpenFromHome() = opensFromHome("Push settings", "push_settings", "Push notifications")

    @Test
    fun aFlyerRowScrolledIntoViewIsTrackedOnceAsAnImpression() = home("markt", "Flyers").use {
        // Counts only the events for id "11"; the scroll below must produce exactly one of them.
        val impressions = { events("impression").count { it["id"] == "11" } }
        // Rows must show their end date as a plain date; the "T23:59" check fails if a raw
        // timestamp is shown instead.
        await("flyer rows with their date") { shows("Until 2030-12-31") && !shows("T23:59") }
        // Zero before scrolling: rows below the fold must not be counted yet.
        assertEquals(0, impressions())
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Vismarkt Noord flyer"))
        await("impression") { impressions() == 1 }
        // Half a second more, then a second check, shows the row is not counted twice.
        idle(500)
        assertEquals(1, impressions())
    }

    @Test
    fun searchingOpensTheResultsPage() = home("cola").use {
        rule.onNodeWithText("Search").performClick()
        await("results page") { route?.startsWith("search_results") == true && shows("Cola 1.5 litre") }
    }

    @Test
    fun followingATopicFromSearchFollowsItOnTheBackend() = home("cola", "Products").use {
        click("Follow Cola")
        // The label alone is not enough: the backend's favourite topics, fetched on the IO
        // dispatcher, must also contain id 1.
        await("followed") { shows("Following Cola") && runBlocking(Dispatchers.IO) { container.api.getFavoriteTopics() }.any { it.id == 1 } }
    }

    @Test
    fun aTopicOnTheListShowsRemoveFromListAndRemovingItLowersTheListCount() = home("cola", "Products").use { scenario ->
        val count = { var n = -1; scenario.onActivity { n = ViewModelProvider(it)[MainScreenViewModel::class.java].uiState.value.itemCount }; n }
        click("Add to list")
        await("on the list") { shows("Remove from list") && count() == 1 }
        click("Remove from list")
        await("off the list") { shows("Add to list") && count() == 0 }
    }

    @Test
    fun afterTheWelcomePromptWasShownOnceFollowingAndUnfollowingAStoreWork() = home("bicycle", "Flyers", promptDone = false).use {
        click("Follow ")
        await("welcome prompt") { route?.startsWith("store_detail") == true && shows("Continue without an account") }
        click("Continue without an account")
        await("followed, back home") { route == HomeDestination.route && shows("Following ") }
        click("Following ")
        // Unfollowing shows a snackbar with Undo, and Undo follows the store again.
        await("unfollowed") { shows("is removed from your favourites") && !shows("Following ") }
        rule.onNodeWithText("Undo").performClick()
        await("followed again") { shows("is added to your favourites") && shows("Following ") }
    }

    @Test
    fun followingASuggestedStoreFromTheFavouritesTabShowsTheSnackbarAndTheStore() = home().use {
        rule.onAllNodesWithText("Favourites")[0].performClick()
        // No stores are followed yet, so the tab shows suggestions with Follow buttons.
        await("tab loaded") { shows("You follow no stores yet") && shows("Follow ") }
        click("Follow ")
        await("snackbar") { shows("is added to your favourites") }
        // "Unfollow " appears once the suggested store is listed as followed.
        await("listed") { shows("Unfollow ") }
    }

    @Test
    fun moreShowsTheNumberOfFollowedStoresAndTopics() {
        runBlocking {
            // Logs in to the backend replacement and stores the session token and login flags, so
            // the favourites written below belong to the account.
            val session = container.api.login("demo@example.com", "demo1234").body()!!
            container.userSettingsRepository.update { copy(token = session.token) }
            container.appSettingsRepository.update { copy(isUserLoggedIn = true, isMigrated = true) }
            // Two stores and one topic, so More is expected to show 2 + 1 = 3.
            container.browse.favoriteRepository.putStores(intArrayOf(1, 2))
            container.browse.favoriteRepository.putTopics(intArrayOf(3))
        }
        home().use {
            rule.onAllNodesWithText("More")[0].performClick()
            await("count") { shows("Following: 3") }
        }
    }
}
