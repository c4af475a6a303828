/*
 * Gives browse tests an empty ComponentActivity with the app's AppNavHost composed over the test's
 * container, plus text helpers to wait for, find and tap nodes. show sets the content and only
 * then navigates. A test calls it once before using the helpers.
 */
package nl.brabetor.app.feature.browse

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import nl.brabetor.app.core.presentation.navigation.AppNavHost
import nl.brabetor.app.core.presentation.navigation.navigateTo
import nl.brabetor.app.BrabetorApplication
import org.junit.Rule
import org.robolectric.annotation.Config
import unnamed.NavRoute

/** A browse test that shows the app's navigation host (in the running app: its screens take their ViewModels from it) and opens a destination in it. */
@Config(application = BrabetorApplication::class)
abstract class ScreenTest : BrowseTest() {
    /**
     * createAndroidComposeRule launches an empty ComponentActivity that show fills; subclasses
     * reach it as rule.activity.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    lateinit var nav: NavHostController

    fun show(route: NavRoute) {
        // nav is assigned during composition, so it is only initialised once setContent has
        // composed.
        rule.setContent { nav = rememberNavController(); AppNavHost(nav, container) }
        // runOnIdle waits for that first composition, so nav is set before navigateTo uses it.
        rule.runOnIdle { nav.navigateTo(route) }
    }

    fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Allows 20 seconds; waitUntil throws on timeout when the text never appears.
     */
    fun await(text: String) = rule.waitUntil(20_000) { has(text) }

    fun click(text: String) {
        await(text)
        // onNodeWithText fails when more than one node contains the text, unlike the first-match
        // lookups in the app-start tests.
        val node = rule.onNodeWithText(text, substring = true)
        runCatching { node.performScrollTo() }
        node.performClick()
        // Waiting for idle after the click lets the next check see the result of the tap.
        rule.waitForIdle()
    }
}
