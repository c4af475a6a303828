/*
 * Runs MainActivity through an Android compose rule on BackendAppTest's container and checks the
 * main window: navigation, search, favourites, list count, links, feed titles, ads, updates,
 * review and push-link handling. Most tests first go Home. They then click through the UI or send
 * events straight to MainViewModel or MainScreenViewModel on the UI thread with runOnIdle. A local
 * await idles Compose and polls for up to 15 seconds. Results are read from Navigator's current
 * route, view-model flows, the settings repository, shadows of the activity and the connectivity
 * service, and the events the backend replacement records.
 */
package nl.brabetor.app.core.presentation

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import backend.BackendServer
import com.google.android.gms.ads.MobileAds
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import nl.brabetor.app.BackendAppTest
import nl.brabetor.app.core.presentation.viewmodel.MainScreenViewModel
import nl.brabetor.app.core.presentation.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import unnamed.FeedSection
import unnamed.Link
import unnamed.LinkType
import unnamed.NotificationPermissions
import unnamed.HomeDestination
import unnamed.MainEvent
import unnamed.Navigator
import unnamed.SearchEvent

/** The main window's jobs, from MainActivity with the app's own container against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class MainWindowTest : BackendAppTest() {
    /**
     * The rule launches MainActivity itself, so rule.activity is available in every test.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so it is looked up on each use; a ViewModelProvider on the activity returns the
     * activity-scoped instance the screen also uses.
     */
    private val viewModel get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]
    private val route get() = Navigator.currentRoute.value

    private fun home() {
        // Navigates on the UI thread once Compose is idle, then waits for the route; tests call
        // this first so they start from Home.
        rule.runOnIdle { Navigator.navigate(HomeDestination) }
        await("home") { route == HomeDestination.route }
    }

    /**
     * Polls in real time rather than on the Compose clock. waitForIdle lets pending recompositions
     * settle, then the condition is checked about every 50 ms until 15 seconds have passed.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            rule.waitForIdle()
            if (condition()) return
            Thread.sleep(50)
        }
        // The current route is part of the message, which shows where navigation ended up when a
        // wait fails.
        throw AssertionError("Timed out: $what (route $route)")
    }

    /**
     * Waits until any node contains the text; the non-asserting fetch allows polling.
     */
    private fun text(text: String) = await(text) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun setPromptDone(done: Boolean) = runBlocking {
        // Called with true before the tests that follow stores or add items, so those actions run
        // without the welcome prompt; lastPromptShownAt is set to Instant.EPOCH at the same time.
        container.appSettingsRepository.update { copy(isPromptCompleted = done, lastPromptShownAt = Instant.EPOCH) }
    }

    @Test
    fun mainWindowOpensWithBottomBarAndTabsNavigate() {
        home()
        // Only checks that the first match exists, since a label can occur more than once.
        listOf("Home", "Favourites", "Shopping list", "More").forEach { rule.onAllNodesWithText(it)[0].assertExists() }
        listOf("Favourites" to "favorites_screen", "Shopping list" to "shopping_list_screen", "More" to "more_screen").forEach { (tab, screen) ->
            rule.onAllNodesWithText(tab)[0].performClick()
            await(tab) { route == screen }
        }
    }

    @Test
    fun topLevelEntriesNavigate() {
        val expected = listOf(
            "Offers" to "offers", "Flyers" to "flyers", "All categories" to "all_categories", "Promotions" to "promotions",
            "Settings" to "settings", "My list" to "shopping_list_screen", "Home" to "home_screen",
        )
        for ((entry, screen) in expected) {
            home()
            // Requires a clickable node with the text, so a heading with the same words is not
            // picked. Calling home() before each entry resets navigation between them.
            rule.onAllNodes(hasText(entry) and hasClickAction())[0].performScrollTo().performClick()
            await(entry) { route == screen }
        }
    }

    @Test
    fun searchShowsMatchesReplacesThemAndLoadsMore() {
        home()
        rule.onNode(hasSetTextAction()).performTextInput("cola")
        // The product appears among the offer results for "cola".
        text("Cola 1.5 litre")
        rule.onNodeWithText("Products", substring = true).performClick()
        // "Cola (" is the topic label with its count on the Products tab.
        text("Cola (")
        rule.onNode(hasSetTextAction()).performTextReplacement("bicycle")
        // Replacing the text must replace the results. Every offer's name plus subtitle must
        // contain "icycle", which matches both "Bicycle" and "bicycle". Null results fail the
        // check and the wait keeps polling.
        await("bicycle results") { viewModel.getSearchFlow().value.results?.offers?.all { "icycle" in it.name.orEmpty() + it.subTitle } == true }
        // None of the earlier cola offers may remain on screen.
        rule.onAllNodesWithText("Cola 1.5 litre").assertCountEquals(0)
        // A one-letter query matches widely, so the first page of flyers reports that more can be
        // loaded.
        rule.onNode(hasSetTextAction()).performTextReplacement("e")
        await("first page") { viewModel.getSearchFlow().value.results?.hasMoreFlyers == true }
        // The size of the first page, compared again after Load more.
        val first = viewModel.getSearchFlow().value.results!!.flyers.size
        rule.onNodeWithText("Flyers", substring = true).performClick()
        // Load more sits at the end of the flyer list, so it is scrolled into view first.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Load more"))
        rule.onNodeWithText("Load more").performClick()
        await("more flyers") { viewModel.getSearchFlow().value.results!!.flyers.size > first }
        // The backend replacement must have recorded search impressions during the search.
        assertEquals(BackendServer.trackedEvents("search-impression").isNotEmpty(), true)
    }

    @Test
    fun recentSearchesKeepNonBlankQueriesOnly() {
        home()
        // The query change is sent first and then the save, in that order; a blank query must not
        // be stored.
        rule.runOnIdle { viewModel.onSearchEvent(SearchEvent.QueryChanged("  ")); viewModel.onSearchEvent(SearchEvent.SaveRecentSearch) }
        rule.waitForIdle()
        // Reads the database directly on the IO dispatcher: none of the 10 newest entries may be
        // blank.
        assertTrue(runBlocking(Dispatchers.IO) { container.database.recentSearchQueryDao().getRecent(10) }.none { it.isBlank() })
        rule.runOnIdle { viewModel.onSearchEvent(SearchEvent.QueryChanged("cheese")); viewModel.onSearchEvent(SearchEvent.SaveRecentSearch) }
        // A real query, once saved, appears in the view model's recent searches.
        await("recent") { "cheese" in viewModel.getSearchFlow().value.recentSearches }
    }

    @Test
    fun offlineFollowDoesNothing() {
        setPromptDone(true)
        home()
        val cm = container.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A DISCONNECTED Wi-Fi network with isConnected false becomes the active network, and
        // refresh is called after each such change.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED))
        container.connectionManager.refresh()
        // Follows store 3 directly through the view model while offline.
        rule.runOnIdle { viewModel.onEvent(MainEvent.FavoriteStoreClicked(3, "Bouwhuis", true, "search", unnamed.ButtonLocation.SEARCH_TABS)) }
        // Two seconds on the Compose clock would let a snackbar appear; none may appear.
        rule.mainClock.advanceTimeBy(2_000)
        rule.onAllNodesWithText("is added to your favourites", substring = true).assertCountEquals(0)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        container.connectionManager.refresh()
        // Right after reconnecting, the backend's favourite stores must still lack id 3.
        assertTrue(runBlocking(Dispatchers.IO) { container.api.getFavoriteStores() }.none { it.id == 3 })
    }

    @Test
    fun addingAnOfferRaisesTheListCountAndRemovingLowersIt() {
        setPromptDone(true)
        home()
        // The list count lives in MainScreenViewModel, a different view model from MainViewModel.
        val screen = ViewModelProvider(rule.activity)[MainScreenViewModel::class.java]
        rule.onNode(hasSetTextAction()).performTextInput("paint")
        text("Add to list")
        // The count is compared with this starting value, so items added earlier do not matter.
        val before = screen.uiState.value.itemCount
        rule.onAllNodesWithText("Add to list")[0].performClick()
        await("count up") { screen.uiState.value.itemCount == before + 1 }
        text("Remove from list")
        rule.onAllNodesWithText("Remove from list")[0].performClick()
        await("count down") { screen.uiState.value.itemCount == before }
    }

    @Test
    fun urlEventOpensTheBrowserAndBlankUrlsAreIgnored() {
        home()
        // A URL made only of a space must start no activity.
        rule.runOnIdle { viewModel.onEvent(MainEvent.UrlClicked(" ")) }
        rule.waitForIdle()
        // nextStartedActivity returns and removes the next started intent; null means nothing was
        // started.
        assertNull(shadowOf(rule.activity).nextStartedActivity)
        rule.runOnIdle { viewModel.onEvent(MainEvent.UrlClicked("example.com/deals")) }
        // peek leaves the intent in place so nextStartedActivity can read it below.
        await("browser") { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/deals", intent.dataString)
    }

    @Test
    fun unknownFeedAliasNavigatesNowhereAndThemeCategoryOpensTheCategory() {
        home()
        // An unknown alias keeps the app on Home; one second on the Compose clock gives any
        // navigation time to happen.
        rule.runOnIdle { viewModel.onEvent(MainEvent.FeedTitleClicked(FeedSection("no-such-feed", "Nothing"))) }
        rule.mainClock.advanceTimeBy(1_000)
        assertEquals(HomeDestination.route, route)
        // "theme-category:" followed by a non-numeric id also stays on Home.
        rule.runOnIdle { viewModel.onEvent(MainEvent.FeedTitleClicked(FeedSection("theme-category:x", "Bad id"))) }
        rule.mainClock.advanceTimeBy(1_000)
        assertEquals(HomeDestination.route, route)
        // A numeric id after the prefix, even with a leading space, opens the category:
        // "theme-category: 4" leads to a route starting with "category".
        rule.runOnIdle { viewModel.onEvent(MainEvent.FeedTitleClicked(FeedSection("theme-category: 4", "Garden"))) }
        await("category") { route?.startsWith("category") == true }
        assertFalse(route == HomeDestination.route)
    }

    @Test
    fun adsStartAfterConsentAndTheNotificationSettingIsSynced() {
        home()
        // MobileAds must already be initialized by the time Home is shown.
        assertTrue(MobileAds.isInitialized)
        // Clearing the events first means the check below only sees what the sync sends.
        BackendServer.clearTrackedEvents()
        rule.runOnIdle { viewModel.syncNotificationSettings(rule.activity) }
        await("setting sent") { BackendServer.trackedEvents("notification-settings").isNotEmpty() }
        // The stored flag must match what NotificationPermissions reports for the activity in this
        // environment, whichever value that is.
        val enabled = NotificationPermissions.isEnabled(rule.activity)
        await("setting stored") { container.appSettingsRepository.current().notificationsEnabled == enabled }
    }

    @Test
    fun anAvailableUpdateIsOfferedAndStarted() {
        home()
        // The container holds Play's FakeAppUpdateManager here, so an update can be simulated; 42
        // is the available version code.
        val fake = container.main.appUpdateManager as FakeAppUpdateManager
        fake.setUpdateAvailable(42)
        rule.runOnIdle { ViewModelProvider(rule.activity)[MainScreenViewModel::class.java].checkForUpdates() }
        text("An update is available")
        rule.onNodeWithText("Update").performClick()
        // Clicking Update starts the update flow, which on the fake raises its confirmation-dialog
        // flag.
        await("Play's update dialog") { fake.isConfirmationDialogVisible }
    }

    @Test
    fun reviewIsAskedOnceAndNotInTheFirstWeek() {
        home()
        // The first launch only records a start date; no review has been shown yet.
        await("first request only starts the week") { container.appSettingsRepository.current().reviewStartDate != Instant.EPOCH }
        assertFalse(container.appSettingsRepository.current().didShowReviewOnce)
        // Moving the start date eight days back gets past the first week, so the next request is
        // expected to show the review.
        runBlocking(Dispatchers.IO) { container.appSettingsRepository.update { copy(reviewStartDate = Instant.now().minus(Duration.ofDays(8))) } }
        rule.runOnIdle { ViewModelProvider(rule.activity)[MainScreenViewModel::class.java].requestReview(rule.activity) }
        await("review shown") { container.appSettingsRepository.current().didShowReviewOnce }
    }

    @Test
    fun pushLinkOpensItsTargetAndTracksTheOpenOnlyWithIdAndType() {
        home()
        BackendServer.clearTrackedEvents()
        // Builds extras as a tapped notification carries them: a category link plus an id and a
        // type.
        val extras = { id: String -> Bundle().apply {
            putSerializable("notification_link", Link(LinkType.CATEGORY, 4))
            putString("notification_id", id); putString("notification_type", "promotion")
        } }
        // With the blank id " ", the link still navigates but no open may be tracked.
        rule.runOnIdle { viewModel.handleNotificationExtras(extras(" "), false) }
        await("category") { route?.startsWith("category") == true }
        assertTrue(BackendServer.trackedEvents("notification-open").isEmpty())
        // With id "n7" and the second argument true, exactly one open event and one click event
        // are expected.
        rule.runOnIdle { viewModel.handleNotificationExtras(extras("n7"), true) }
        await("open and click tracked") { BackendServer.trackedEvents("notification-open").size == 1 && BackendServer.trackedEvents("notification-click").size == 1 }
    }
}
