/*
 * Robolectric tests that launch MainActivity and drive the Compose UI through the start flow,
 * checking where the Navigator's current route ends up. Each test stores settings through the
 * container before launch, then waits on route changes with awaitRoute. awaitRoute records each
 * distinct route it sees in routes, so a failure message shows the path taken and tests can assert
 * that a route was never visited. tick advances the Compose main clock, and the push test builds a
 * notification through the messaging service and launches the activity with that notification's
 * tap intent.
 */
package nl.brabetor.app.feature.loading

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import nl.brabetor.app.core.data.notification.BrabetorFirebaseMessagingService
import nl.brabetor.app.core.presentation.MainActivity
import nl.brabetor.app.start.StartTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.City
import unnamed.HomeDestination
import unnamed.MoreDestination
import unnamed.Navigator
import unnamed.StringKey
import unnamed.TermsAndConditionsDestination
import unnamed.UiText

/** From the app's start: the splash leads to onboarding or home; the More tab's screens, logging in from it; a tapped push. */
@RunWith(RobolectricTestRunner::class)
class StartFlowTest : StartTestBase() {
    /**
     * An empty compose rule launches no activity; it attaches to whatever the test starts itself
     * through ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Reads the Navigator's shared current route, which is null until a destination is set.
     */
    private val route get() = Navigator.currentRoute.value

    /**
     * Each tick moves the Compose main clock 20 ms forward, so delays and animations in
     * composition progress in virtual time.
     */
    override fun tick() = rule.mainClock.advanceTimeBy(20)
    /**
     * Ordered history of the routes seen while waiting, with consecutive repeats dropped, so
     * polling home many times after splash still leaves just two entries.
     */
    private val routes = mutableListOf<String>()

    /**
     * A null intent launches MainActivity by class; otherwise the given intent is used unchanged,
     * such as a notification's tap intent with its extras.
     */
    private fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)

    /**
     * Polls until the current route passes test and appends each new route to routes on every
     * poll. Any failure from await is rethrown as an AssertionError that includes the recorded
     * route history.
     */
    private fun awaitRoute(what: String, test: (String) -> Boolean) = runCatching {
        await(what, 20_000) {
            route?.let { if (routes.lastOrNull() != it) routes += it }
            // A null route counts as not yet matched.
            route?.let(test) == true
        }
    }.getOrElse { throw AssertionError("$it; routes $routes") }

    /**
     * The substring match lets a short text find a longer label. The check only asks for at least
     * one matching node, which avoids the error onNodeWithText raises when several nodes match.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Storing a city before launch makes the app start as a returning user; runBlocking ensures
     * the write finishes before the activity reads settings.
     */
    private fun chooseCity() = runBlocking { container.appSettingsRepository.update { copy(cityState = City("Breda", countryCode = "NL")) } }

    @Test
    fun firstStartGoesFromTheSplashToOnboardingAndThePickedCityLeadsHome() {
        launch().use {
            // startsWith allows route arguments after the onboarding prefix.
            awaitRoute("onboarding") { it.startsWith("onboarding") }
            rule.onNodeWithTag("citySearch").performTextInput("bre")
            await("Breda listed") { shows("Breda, Noord-Brabant") }
            rule.onNodeWithText("Breda, Noord-Brabant").performClick()
            // Picking a city must both persist it and clear the onboarding flag, as the next two
            // lines check.
            awaitRoute("home") { it == HomeDestination.route }
            assertEquals("Breda", container.appSettingsRepository.current().city.name)
            assertFalse(container.appSettingsRepository.current().showOnboarding)
        }
    }

    @Test
    fun laterStartWithARegionGoesStraightHome() {
        chooseCity()
        launch().use {
            awaitRoute("home") { it == HomeDestination.route }
            // routes holds every route observed while waiting, so this proves onboarding was never
            // shown, not just that it is not current.
            assertFalse(routes.any { it.startsWith("onboarding") })
        }
    }

    @Test
    fun moreTabShowsItsTextsAndOpensTheTerms() {
        chooseCity()
        launch().use {
            awaitRoute("home") { it == HomeDestination.route }
            // Several nodes can carry the label More; index 0 clicks the first one.
            rule.onAllNodesWithText("More")[0].performClick()
            awaitRoute("more") { it == MoreDestination.route }
            await("welcome and categories") { shows("Welcome! Log in") && shows("Supermarkets") && shows("Version") }
            // performScrollTo brings the entry into view in the scrolling list before the click.
            rule.onNodeWithText("Terms and conditions").performScrollTo().performClick()
            awaitRoute("terms") { it == TermsAndConditionsDestination.route }
            await("terms text") { shows("These terms apply") }
        }
    }

    @Test
    fun moreLogInWithAnAccountSignsInAndGoesHome() {
        chooseCity()
        launch().use {
            awaitRoute("home") { it == HomeDestination.route }
            rule.onAllNodesWithText("More")[0].performClick()
            awaitRoute("more") { it == MoreDestination.route }
            rule.onNodeWithText("Log in").performScrollTo().performClick()
            awaitRoute("log in") { it.startsWith("login") }
            // Combining hasText with hasSetTextAction targets the input field itself rather than
            // any other node showing the same text.
            rule.onNode(hasText("E-mail") and hasSetTextAction()).performTextInput("demo@example.com")
            rule.onNode(hasText("Password") and hasSetTextAction()).performTextInput("demo1234")
            // The button label is resolved through UiText so the match follows the app's text for
            // the login key; hasClickAction excludes non-clickable nodes with that text.
            rule.onNode(hasText(UiText.Key(StringKey.LOGIN).asString()) and hasClickAction()).performClick()
            awaitRoute("home") { it == HomeDestination.route }
            assertTrue(container.appSettingsRepository.current().isLoggedIn())
            rule.onAllNodesWithText("More")[0].performClick()
            // After sign-in, the More screen must list a profile entry.
            await("profile entry") { shows("My profile") }
        }
    }

    @Test
    fun tappingAPushOpensTheLinkedFlyerPage() {
        chooseCity()
        // POST_NOTIFICATIONS must be granted for the service's notification to be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(BrabetorFirebaseMessagingService::class.java).create().get()
        // Data-only payload: title and description feed the notification, notification_id is
        // expected back in the click event, and type, id and page describe the flyer page to open.
        val data = mapOf("title" to "New flyer", "description" to "Week 24", "notification_id" to "42", "notification_type" to "flyer",
            "type" to "FLYER_PAGE", "id" to "1", "page" to "2")
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        await("notification") { notifications.allNotifications.isNotEmpty() }
        // The content intent's saved intent is exactly what a tap on the notification would start.
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        launch(tap).use {
            awaitRoute("flyer page") { it.startsWith("flyer_page") }
            // Waits a further four seconds of wall-clock time to get past any splash delay. The
            // check that follows then proves the route stayed on the flyer page.
            val splashEnd = System.currentTimeMillis() + 4000
            awaitRoute("splash over") { System.currentTimeMillis() > splashEnd }
            assertTrue(route!!.startsWith("flyer_page"))
            // Opening from the push must report both an open and a click event, read from the
            // backend by name.
            await("open and click tracked") { events("notification-open").isNotEmpty() && events("notification-click").isNotEmpty() }
            assertEquals("42", events("notification-click").single()["notification_id"])
            assertTrue(routes.none { it.startsWith("onboarding") })
        }
    }
}
