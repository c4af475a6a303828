/*
 * Launches MainActivity through ActivityScenario with settings written beforehand, opens the More
 * tab and follows account flows through the Compose UI while the backend replacement answers.
 * Nodes are found by visible text, and each tap first waits for a clickable node with that exact
 * text. Outcomes are checked on screen and, where it matters, against the stored session or the
 * backend directly. tick moves the Compose test clock on by 20 ms, so time-driven UI advances only
 * as far as the test lets it.
 */
package nl.brabetor.app.catalog

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.facebook.login.LoginManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import nl.brabetor.app.core.presentation.MainActivity
import nl.brabetor.app.start.StartTestBase
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.City
import unnamed.HomeDestination
import unnamed.MoreDestination
import unnamed.Navigator
import unnamed.StringKey
import unnamed.UiText

/** From the app's start through the More tab: signing in, the profile, settings' delete-account dialog, the version. */
@RunWith(RobolectricTestRunner::class)
class AccountUiTest : StartTestBase() {
    /**
     * An empty rule, since ActivityScenario launches the activity rather than the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    override fun tick() = rule.mainClock.advanceTimeBy(20)
    /**
     * The current route from Navigator, or empty while none is set.
     */
    private val route get() = Navigator.currentRoute.value.orEmpty()

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * onNode must match exactly one node, so a text shared by two clickable nodes fails here;
     * nodes inside a dialog are clicked in place, others are scrolled into view first.
     */
    private fun tap(text: String) = await(text) { rule.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        .also { rule.onNode(hasText(text) and hasClickAction()).apply { if (!inDialog(text)) performScrollTo() }.performClick() }
    /**
     * The field is matched by a label containing the text together with the ability to take text
     * input.
     */
    private fun type(label: String, text: String) = (hasText(label, substring = true) and hasSetTextAction()).let { field ->
        await(label) { rule.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(field).performTextInput(text)
    }
    private fun inDialog(text: String) = rule.onAllNodes(hasAnyAncestor(isDialog()) and hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Signs in against the backend directly, bypassing the UI; false once the account is deleted.
     */
    private fun loginWorks() = runBlocking { container.api.login("demo@example.com", "demo1234").isSuccessful }
    /**
     * Takes the first match, since a tab's label can appear elsewhere on screen.
     */
    private fun tab(name: String) = rule.onAllNodesWithText(name)[0].performClick()
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Logs the demo account in through More's "Log in"; the app goes home, then back to More. */
    private fun logIn() {
        tap("Log in")
        type("E-mail", "demo@example.com")
        type("Password", "demo1234")
        // The submit button carries the translated LOGIN text, after the entry labelled "Log in"
        // opened the form.
        tap(UiText.Key(StringKey.LOGIN).asString())
        // A successful login lands on home, so the test goes back to More to see the signed-in
        // entries.
        await("home") { route == HomeDestination.route }
        tab("More")
        await("signed in") { shows("My profile") }
    }

    /** Starts the app with a city chosen (and the demo account signed in) and opens the More tab. */
    private fun more(signedIn: Boolean = false, steps: () -> Unit) {
        runBlocking {
            // City, login flag and isMigrated are written before launch so the first screen
            // already sees them.
            container.appSettingsRepository.update { copy(cityState = City("Breda", countryCode = "NL"), isUserLoggedIn = signedIn, isMigrated = true) }
            // A signed-in start uses a real token from the backend, so later API calls are
            // authenticated; otherwise the token is empty.
            val token = if (signedIn) container.api.login("demo@example.com", "demo1234").body()!!.token else ""
            container.userSettingsRepository.update { copy(token = token) }
        }
        // use closes the scenario after the steps, so each test starts from a fresh launch.
        ActivityScenario.launch(MainActivity::class.java).use {
            scenario = it
            // The first home screen gets a longer wait of 20 seconds.
            await("home", 20_000) { route == HomeDestination.route }
            tab("More")
            await("more") { route == MoreDestination.route }
            steps()
        }
    }

    @Test
    fun newFacebookUserGoesThroughOnboardingThenHome() = more {
        // A Facebook login with this user id must lead to onboarding rather than straight home.
        LoginManager.nextUserId = "fb-new-user"
        tap("Log in or register")
        tap("Continue with Facebook")
        await("onboarding") { route.startsWith("onboarding") }
        rule.onNodeWithTag("citySearch").performTextInput("bre")
        tap("Breda, Noord-Brabant")
        await("home") { route == HomeDestination.route }
        assertTrue(container.appSettingsRepository.current().isLoggedIn())
    }

    @Test
    fun afterRegisteringTheProfileShowsTheRegisteredDialog() = more {
        tap("Log in or register")
        tap("Create an account")
        type("E-mail", "new-user@example.com")
        type("Password", "secret1")
        tap("Register")
        tap("Complete my profile")
        await("registered dialog") { inDialog("Your account has been created") && inDialog("Complete your profile here") }
    }

    @Test
    fun deleteDeletesTheAccountAndCancelKeepsIt() = more(signedIn = true) {
        tap("Settings and notifications")
        tap("Delete account")
        // Cancel must close the dialog and leave both the backend login and the stored session
        // working.
        tap("Cancel")
        await("closed") { !inDialog("Cancel") }
        assertTrue(loginWorks() && container.userSettingsRepository.current().isLoggedIn)
        tap("Delete account")
        tap("Delete")
        await("removed", 20_000) { shows("Your account has been removed") }
        // After deleting, the backend refuses the login and the stored session is gone.
        assertFalse(loginWorks() || container.userSettingsRepository.current().isLoggedIn)
    }

    @Test
    fun aDeleteThatFailsKeepsTheSession() = more(signedIn = true) {
        runBlocking { container.api.removeAccount() } // removed elsewhere: the app's removal now fails
        tap("Settings and notifications")
        tap("Delete account")
        tap("Delete")
        await("error") { shows("Something went wrong") }
        // A failed removal shows an error and leaves the session stored.
        assertTrue(container.userSettingsRepository.current().isLoggedIn)
    }

    @Test
    fun aSignedInUserFollowsAStoreAndATopicWithoutTheWelcomePrompt() = more {
        logIn()
        tap("Stores")
        tap("Follow Versplein")
        await("store followed") { shows("Versplein is added to your favourites") }
        rule.mainClock.advanceTimeBy(5_000)
        pressBack(scenario)
        tab("Home")
        tap("Topics")
        tap("Follow Cola")
        await("topic followed") { shows("Cola is added to your favourites") }
        // A signed-in user never gets the prompt to continue without an account.
        assertFalse(shows("Continue without an account"))
        // The follows are checked on the backend itself, on the IO dispatcher: store id 2 and
        // topic id 1.
        runBlocking(Dispatchers.IO) { assertTrue(container.api.getFavoriteStores().any { it.id == 2 } && container.api.getFavoriteTopics().any { it.id == 1 }) }
    }

    @Test
    fun theFollowsShownAreTheSessionsAfterLoggingInAndOut() {
        // The guest follows store id 3 before launch; after logging in, the account's follows,
        // none, are shown instead.
        runBlocking { container.browse.favoriteRepository.putStores(intArrayOf(3)) }
        more {
            await("guest follows Bouwhuis") { runBlocking { container.browse.favoriteRepository.getFavoriteStoreIds() }.size == 1 }
            logIn()
            await("account's count") { shows("Following: 0") }
            tab("Home")
            rule.onNode(hasSetTextAction()).performTextInput("paint")
            await("results") { shows("Flyers (") }
            rule.onNodeWithText("Flyers (", substring = true).performClick()
            await("account's rows") { shows("Follow Bouwhuis") }
            tab("More")
            tap("Settings and notifications")
            tap("Log out")
            tap("Log out now")
            await("logged out") { !container.appSettingsRepository.current().isLoggedIn() }
            pressBack(scenario)
            tab("Home")
            // After logging out, the guest's stored follow shows again.
            await("guest's rows") { shows("Following Bouwhuis") }
        }
    }

    @Test
    fun theProfileShowsTheLoggedInDialogOnceAfterALogIn() = more {
        logIn()
        tap("My profile")
        await("logged-in dialog") { inDialog("You are logged in") && inDialog("Complete your profile here") && shows("Jansen") }
        tap("OK")
        tap("Back")
        tap("My profile")
        await("profile again") { shows("Jansen") }
        // The logged-in dialog appears only on the first profile visit after the login.
        assertFalse(inDialog("You are logged in"))
    }

    @Test
    fun moreShowsTheVersion() = more { await("version") { shows("Version 1.0 (1)") } }

    @Test
    fun aSavedProfileMessageIsGoneOnTheNextScreen() = more(signedIn = true) {
        tap("My profile")
        await("profile loaded") { shows("Jansen") }
        type("First name", "Anna")
        tap("Save")
        await("saved") { shows("Your profile has been saved") }
        tap("Back")
        tap("My profile")
        await("profile again") { shows("Jansen") }
        // The save message belongs to one visit and is gone after leaving and reopening the
        // profile.
        assertFalse(shows("Your profile has been saved"))
    }
}
