/*
 * Drives catalog screens through the app's navigation host and the test backend's container,
 * without launching an activity. Each test mounts AppNavHost once through open and navigates to a
 * route after the first composition. It then waits on text in the semantics tree, or on tracking
 * events stored by the backend, before it asserts.
 */
package nl.brabetor.app.catalog

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import nl.brabetor.app.core.presentation.navigation.AppNavHost
import nl.brabetor.app.core.presentation.navigation.navigateTo
import coil.Coil
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.Destination
import unnamed.NavRoute
import unnamed.OfferZoomDestination
import unnamed.OfferZoomScreenArgs
import unnamed.OfferZoomSource

/** The screens as the user reaches them: through the app's navigation host and its container. */
@RunWith(RobolectricTestRunner::class)
class CatalogScreensTest : BackendTest() {
    @get:Rule val rule = createComposeRule()
    /**
     * Set only inside open's composition, so reading it before open has composed throws.
     */
    private lateinit var nav: NavHostController

    /** Coil keeps its image loader in a static: a later test's Application must not get this one's. */
    @After
    fun resetImageLoader() = Coil.reset()

    private fun open(route: NavRoute) {
        rule.setContent {
            nav = rememberNavController()
            AppNavHost(nav, container)
        }
        // Navigating inside runOnIdle waits until composition has assigned nav and built the
        // graph. Calling navigateTo straight after setContent could touch the lateinit before it
        // is set.
        rule.runOnIdle { nav.navigateTo(route) }
    }

    /**
     * Matching substrings lets text inside a longer label count. Fetching the nodes, instead of
     * asserting on them, lets the wait retry instead of failing at once.
     */
    private fun waitFor(text: String) = waitUntil { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun waitUntil(condition: () -> Boolean) = await("screen") {
        // Letting Compose go idle before each check gives recomposition a chance to show newly
        // loaded data.
        rule.waitForIdle()
        condition()
    }

    @Test
    fun storesFromMoreListTheSeedStoresAndLoadMore() {
        open(Destination.STORES)
        waitFor("Buurtmarkt")
        // The button has to be scrolled into view before the click. The second store name only
        // appears after the next page has loaded.
        rule.onNodeWithText("Load more").performScrollTo().performClick()
        waitFor("Wijnhuis Rank")
    }

    @Test
    fun offerZoomShowsTheImageAndTracksBack() {
        open(OfferZoomDestination.create(OfferZoomScreenArgs(1001, "Cola 1.5 litre", container.baseUrl + "images/offer/offer-1001.png", OfferZoomSource.SHOPPING_LIST_SCREEN)))
        waitFor("Cola 1.5 litre")
        rule.onNodeWithContentDescription("Cola 1.5 litre").assertExists()
        rule.onNodeWithText("Back").performClick()
        // One condition checks both the zoom view event, with its location and object id, and the
        // back-button event. The wait ends only when both are in the backend's tracking log.
        waitUntil {
            events("button-click").any { it["view"] == "offer" && it["location"] == "offer_image_zoom_shopping_list" && it["object_id"] == "1001" } &&
                events("button-click").any { it["button"] == "back" && it["view"] == "click_out_offer" }
        }
    }
}
