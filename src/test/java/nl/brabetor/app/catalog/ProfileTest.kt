/*
 * Checks the profile view model against the test backend, using a freshly registered user who is
 * signed in. signIn registers a unique email, logs in and sets a last name on the server. profile
 * then loads the screen and waits until that name shows, so the load's reply cannot overwrite a
 * later edit. Results are read from the shared Messages state, the view model's state and event
 * flow, the stored settings and the server profile.
 */
package nl.brabetor.app.catalog

import kotlinx.coroutines.runBlocking
import nl.brabetor.app.feature.user.presentation.viewmodel.UserProfileScreenViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.Messages
import unnamed.TranslationKey
import unnamed.UiEvent
import unnamed.UiText
import unnamed.UserProfileEvent
import unnamed.UserSettingsRepository

@RunWith(RobolectricTestRunner::class)
class ProfileTest : BackendTest() {
    /**
     * nanoTime gives each test its own email, so registering in signIn never meets an address that
     * is already in use.
     */
    private val email = "profile-${System.nanoTime()}@example.com"

    @Before
    fun signIn() = runBlocking<Unit> {
        // Messages holds shared state; clearing it stops an earlier test's message from satisfying
        // a wait here.
        Messages.clear()
        val session = container.catalog.registerUserUseCase.register(email, "secret1", false).getOrThrow()
        container.catalog.handleLoginUseCase.execute(session)
        // Only the last name is set, so the first name stays empty on the server. The blank-name
        // test relies on that, and profile waits on this last name.
        container.api.putUserProfile(null, "Visser", null, null)
    }

    /** The session knows no last name; once "Visser" shows, the screen's own load has answered (no reply left to overwrite an edit). */
    private fun profile(): UserProfileScreenViewModel = vm<UserProfileScreenViewModel>().also {
        it.loadUserProfile()
        await("profile shown") { it.uiState.value.email == email && it.uiState.value.lastName == "Visser" && it.uiState.value.isLoggedIn }
    }

    private fun saveFirstName(vm: UserProfileScreenViewModel, name: String) {
        vm.onEvent(UserProfileEvent.FirstNameChanged(name))
        vm.onEvent(UserProfileEvent.Submit)
        // Any message ends the wait, because Submit reports both success and refusal through
        // Messages.
        await("saved") { Messages.current.value != null }
    }

    @Test
    fun savedEditShowsSuccessAndSurvivesARestart() {
        val vm = profile()
        saveFirstName(vm, "Anna")
        // The false flag marks a non-error message; the refusal in blankFirstNameIsRefused carries
        // true.
        assertEquals(Messages.Message(UiText.Resource(TranslationKey.ACCOUNT_UPDATE_SUCCESS_MESSAGE), false), Messages.current.value)
        await("baseline follows the save") { !vm.uiState.value.hasUnsavedChanges }
        // A new UserSettingsRepository on the app reads the persisted profile, which shows the
        // save outlives this view model.
        assertEquals("Anna", UserSettingsRepository(app).current().profile.firstName)
        assertEquals("Anna", runBlocking { container.api.getUserProfile().body()!!.firstName })
    }

    @Test
    fun blankFirstNameIsRefused() {
        val vm = profile()
        saveFirstName(vm, "  ")
        assertEquals(Messages.Message(UiText.Resource(TranslationKey.FIRST_NAME_REQUIRED), true), Messages.current.value)
        // The server still holds the empty first name from signIn, so the blank value was never
        // sent.
        assertEquals("", runBlocking { container.api.getUserProfile().body()!!.firstName })
    }

    @Test
    fun leavingWithUnsavedChangesAsksFirst() {
        val vm = profile()
        saveFirstName(vm, "Bram")
        await("saved") { !vm.uiState.value.hasUnsavedChanges }
        // Collecting starts after the first save, so only events from the attempt to leave are
        // recorded.
        val events = vm.collect(vm.eventFlow)
        vm.onEvent(UserProfileEvent.LastNameChanged("Jansen"))
        assertTrue(vm.uiState.value.hasUnsavedChanges)
        vm.onEvent(UserProfileEvent.Save)
        val dialog = vm.uiState.value.dialog!!
        assertEquals(UiText.Resource(TranslationKey.SAVE_CHANGES_ALERT_TITLE), dialog.title)
        // Save with unsaved changes opens the dialog and emits nothing yet.
        assertTrue(events.isEmpty())
        // The negative choice leaves without saving, so the server keeps the last name set by
        // signIn.
        dialog.onNegative!!()
        await("left without saving") { events.isNotEmpty() }
        assertEquals(UiEvent.NavigateBack, events.single())
        assertEquals("Visser", runBlocking { container.api.getUserProfile().body()!!.lastName })
    }

    @Test
    fun aFirstNameTypedIntoAProfileWithoutOneCanBeSavedOnLeaving() {
        val vm = profile()
        vm.onEvent(UserProfileEvent.FirstNameChanged("Bram"))
        vm.onEvent(UserProfileEvent.Save)
        // Without a saved first name there is still no message; Save asks through the dialog
        // instead of submitting.
        assertEquals(null, Messages.current.value)
        assertEquals(UiText.Resource(TranslationKey.SAVE_CHANGES_ALERT_TITLE), vm.uiState.value.dialog!!.title)
    }

    @Test
    fun logOutReturnsToTheSignedOutState() {
        val vm = profile()
        val events = vm.collect(vm.eventFlow)
        vm.onEvent(UserProfileEvent.LogoutClicked)
        vm.uiState.value.dialog!!.onPositive()
        await("signed out") { events.isNotEmpty() }
        // Sign-out is checked in app settings, in the stored token, in the screen state and in the
        // server's 401 answer for the profile.
        assertFalse(container.appSettingsRepository.current().isLoggedIn())
        assertTrue(container.userSettingsRepository.current().token.isBlank())
        assertFalse(vm.uiState.value.isLoggedIn)
        assertEquals(401, runBlocking { container.api.getUserProfile().code() })
    }

    @Test
    fun offlineSaveAndLogoutDoNothing() {
        val vm = profile()
        // With the network off, submit leaves the changes unsaved, and confirming logout keeps the
        // user signed in with loading cleared.
        setNetwork(false)
        saveFirstNameOffline(vm)
        vm.onEvent(UserProfileEvent.LogoutClicked)
        vm.uiState.value.dialog!!.onPositive()
        settle()
        assertTrue(container.appSettingsRepository.current().isLoggedIn())
        assertFalse(vm.uiState.value.isLoading)
    }

    private fun saveFirstNameOffline(vm: UserProfileScreenViewModel) {
        vm.onEvent(UserProfileEvent.FirstNameChanged("Offline"))
        vm.onEvent(UserProfileEvent.Submit)
        settle()
        assertEquals(null, Messages.current.value)
        assertTrue(vm.uiState.value.hasUnsavedChanges)
    }
}
