/*
 * Drives the whole app through MainActivity under Robolectric and checks the flyer viewer and the
 * stories screen by their visible text and semantics. Every test goes through start. It first
 * writes settings that skip the city prompt, the story tutorial and the hotspot tooltip, then
 * launches the activity and waits for the home route. From there it either taps into stories or
 * searches for cola and opens the test store's flyer, and only then hands the scenario to the test
 * body. The helpers shows, tap and progress read the compose tree through rule. tick overrides the
 * base class's hook with a 20 ms step of the compose main clock.
 */
package nl.brabetor.app.feature.browse

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import nl.brabetor.app.core.presentation.MainActivity
import nl.brabetor.app.start.StartTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.City
import unnamed.HomeDestination
import unnamed.Navigator

/** The flyer viewer (Buurtmarkt's flyer, found by Home's search) and the stories, from the app's start at the default window size. */
@RunWith(RobolectricTestRunner::class)
class FlyerStoriesUiTest : StartTestBase() {
    /**
     * An empty compose rule sets no content and launches nothing itself; it attaches to the
     * MainActivity that start launches through ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()

    override fun tick() = rule.mainClock.advanceTimeBy(20)

    /**
     * Substring match, so a label such as "Flyers (" still matches when a count follows it; true
     * as soon as any composed node contains the text, whether or not it lies inside the window.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Taps a control after bringing it into the window: its own scroller first, then the screen's (flyer pages scroll inside the screen). */
    private fun tap(text: String) {
        // Waiting first matters because most taps follow a navigation whose new screen may not
        // have composed yet; when several nodes contain the text, the first one is used.
        await(text) { shows(text) }
        val node = rule.onAllNodesWithText(text, substring = true)[0]
        // performScrollTo throws when the node has no scrollable ancestor, so that failure is
        // ignored and the screen-level scroll below still runs.
        runCatching { node.performScrollTo() }
        // How far the node's bottom edge lies past the root's height, in pixels: a node at y 1800
        // with height 200 in a root 1900 high gives 100, while zero or less means it already ends
        // inside the window.
        val below = node.fetchSemanticsNode().run { positionInRoot.y + size.height } - rule.onRoot().fetchSemanticsNode().size.height
        // The first node with a scroll action is scrolled down by exactly that overhang, bringing
        // the node's bottom level with the window's bottom before the click.
        if (below > 0) rule.onAllNodes(hasScrollAction())[0].performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, below) }
        node.performClick()
    }

    /**
     * Returns the current value of the node that exposes ProgressBarRangeInfo; fetchSemanticsNode
     * fails unless exactly one such node exists, so this works only while a single progress
     * indicator is composed.
     */
    private fun progress() = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        .fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current

    /**
     * With flyer false the test starts on the stories screen; with flyer true it starts on the
     * flyer's first page, after the search and both result taps.
     */
    private fun start(flyer: Boolean, test: (ActivityScenario<MainActivity>) -> Unit) {
        // The settings are written before launch, so the app opens past the city prompt with a
        // city set, and no story tutorial or hotspot tooltip covers the controls the tests tap.
        runBlocking { container.appSettingsRepository.update { copy(cityState = City("Breda", countryCode = "NL"), isPromptCompleted = true, showStoryTutorial = false, showHotspotsTooltip = false) } }
        // use closes the scenario, and with it the activity, when the test body returns or throws.
        ActivityScenario.launch(MainActivity::class.java).use {
            await("home") { Navigator.currentRoute.value == HomeDestination.route }
            if (!flyer) tap("Stories") else {
                // Typing into the one editable field on home runs the search; onNode fails if home
                // shows more than one such field.
                rule.onNode(hasSetTextAction()).performTextInput("cola")
                // The results tab's label carries a count, so only its prefix is matched.
                tap("Flyers (")
                tap("Buurtmarkt flyer")
                await("flyer") { shows("Page 1 of 4") }
            }
            test(it)
        }
    }

    @Test
    fun aHotspotOpensItsOffer() = start(flyer = true) {
        tap("Offer 1001")
        // The route prefix alone does not pass the test; the offer's name must also have been
        // composed.
        await("offer detail") { Navigator.currentRoute.value!!.startsWith("offer_detail") && shows("Cola 1.5 litre") }
    }

    @Test
    fun followStoreAtTheDefaultSizeShowsTheSnackbarWithUndo() = start(flyer = true) {
        tap("Follow store")
        await("followed") { shows("Buurtmarkt is added to your favourites") && shows("Unfollow store") }
        // Five seconds of compose clock between following and unfollowing give the first snackbar
        // time to go, so the Undo tapped next is the one shown after unfollowing.
        rule.mainClock.advanceTimeBy(5_000)
        tap("Unfollow store")
        tap("Undo")
        // Checks the screen and the backend together: the favourite stores, fetched on the IO
        // dispatcher, must again include the store with id 1.
        await("followed again") { shows("Unfollow store") && runBlocking(Dispatchers.IO) { container.api.getFavoriteStores() }.any { it.id == 1 } }
    }

    @Test
    fun returningFromAnOfferKeepsTheFlyerPage() = start(flyer = true) {
        tap("Next page")
        // Exactly two page-view events, one per page seen, must exist before the offer opens, so
        // the final check has a known base to compare against.
        await("pages 1 and 2 viewed") { shows("Page 2 of 4") && events("flyer-page-view").size == 2 }
        tap("Offer 1003")
        tap("Close")
        await("back") { Navigator.currentRoute.value!!.startsWith("flyer_page") }
        // A second of the base class's idling, half a second of real time and an idle compose tree
        // give any page-view sent on returning time to arrive before the counts are checked.
        idle(1_000)
        Thread.sleep(500)
        rule.waitForIdle()
        assertTrue(shows("Page 2 of 4"))
        // Sorted as text because event order is not asserted; only pages 1 and 2 may appear, so
        // returning from the offer must not log either page again.
        assertEquals(listOf("1", "2"), events("flyer-page-view").map { it["page_number"] }.sortedBy { it.toString() })
    }

    @Test
    fun myListFromPage2ReturnsToPage2OnBack() = start(flyer = true) { scenario ->
        tap("Next page")
        await("page 2") { shows("Page 2 of 4") }
        tap("My list (")
        await("my list") { Navigator.currentRoute.value == "shopping_list_screen" }
        pressBack(scenario)
        // Back from the list must land on the same flyer page, page 2, and not on the first page.
        await("back on page 2") { Navigator.currentRoute.value!!.startsWith("flyer_page") && shows("Page 2 of 4") }
    }

    @Test
    fun holdingAStorySlidePausesItsProgress() = start(flyer = false) {
        // Progress above zero shows the slide timer is already running before the hold starts.
        await("playing") { shows("Slide 1 of 2") && progress() > 0f }
        val slide = rule.onNodeWithContentDescription("This week at Buurtmarkt")
        // Only the press is sent here, and the pointer stays down until the up further on; that
        // span is the hold.
        slide.performTouchInput { down(center) }
        rule.waitForIdle()
        val held = progress()
        idle(1_000)
        rule.waitForIdle()
        // Zero tolerance: after a second of idling with the pointer down, the progress value must
        // be exactly unchanged.
        assertEquals(held, progress(), 0f)
        slide.performTouchInput { up() }
        // After release, progress only has to pass the held value, showing playback resumed from
        // where it stopped.
        await("playing again") { progress() > held }
    }

    @Test
    fun storiesPlayFromTheFirstIntoTheSecondAndPreviousShowsTheFirst() = start(flyer = false) {
        // Sixty seconds leave room for the first story's slides to play out by themselves into the
        // second story.
        await("second story playing", 60_000) { shows("Story 2 of 2") && progress() > 0f }
        tap("Previous")
        // Previous from the second story shows the first story on its last slide, 2 of 2, rather
        // than its first.
        await("first story") { shows("Story 1 of 2: This week at Buurtmarkt") && shows("Slide 2 of 2") }
    }

    @Test
    fun aStorySlideOpensItsFlyerPage() = start(flyer = false) {
        tap("View in flyer")
        await("flyer page") { Navigator.currentRoute.value!!.startsWith("flyer_page") && shows("Page 1 of 4") }
    }
}
