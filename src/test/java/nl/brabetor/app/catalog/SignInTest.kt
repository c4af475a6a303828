/*
 * Exercises the register, login, forgot-password and welcome view models against the test backend.
 * Tests collect each view model's navigation events and read its dialogs. register and login drive
 * a form through its events. register waits for an answer; login returns the view model and its
 * events, so each test chooses what to wait for. Tests then check stored session state, server
 * favourites and tracking events to see that each outcome reached every layer.
 */
package nl.brabetor.app.catalog

import androidx.activity.ComponentActivity
import kotlinx.coroutines.runBlocking
import nl.brabetor.app.feature.auth.presentation.viewmodel.ForgotPasswordViewModel
import nl.brabetor.app.feature.auth.presentation.viewmodel.LoginScreenViewModel
import nl.brabetor.app.feature.auth.presentation.viewmodel.RegisterViewModel
import nl.brabetor.app.feature.auth.presentation.viewmodel.WelcomeScreenViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import unnamed.ForgotPasswordDestination
import unnamed.ForgotPasswordEffect
import unnamed.ForgotPasswordEvent
import unnamed.LoginNavigationEvent
import unnamed.LoginScreenEvent
import unnamed.MainNavArgs
import unnamed.OnboardingDestination
import unnamed.RegisterEvent
import unnamed.RegisterNavEvent
import unnamed.ResetEmailSentDestination
import unnamed.TranslationKey
import unnamed.UiText
import unnamed.WelcomeNavigationEvent
import unnamed.WelcomeScreenEvent
import unnamed.WelcomeScreenNavArgs
import com.facebook.login.LoginManager

@RunWith(RobolectricTestRunner::class)
class SignInTest : BackendTest() {

    /**
     * Returns the collected navigation events. The list stays empty when the address was taken and
     * the dialog appeared instead, which the wait also accepts.
     */
    private fun register(email: String, password: String = "secret1"): List<RegisterNavEvent> {
        val vm = vm<RegisterViewModel>()
        val events = vm.collect(vm.eventsFlow)
        vm.onEvent(RegisterEvent.EmailChanged(email))
        vm.onEvent(RegisterEvent.PasswordChanged(password))
        vm.onEvent(RegisterEvent.RegisterClicked)
        await("register answer") { events.isNotEmpty() || vm.uiState.value.emailUsedDialog != null }
        return events
    }

    /**
     * Does not wait, because success shows up as a navigation event while failure shows up as a
     * dialog. The caller picks which one to await.
     */
    private fun login(email: String, password: String, args: WelcomeScreenNavArgs = WelcomeScreenNavArgs()): Pair<LoginScreenViewModel, List<LoginNavigationEvent>> {
        val vm = vm<LoginScreenViewModel>()
        val events = vm.collect(vm.events)
        // Nav args are set before the click, so any store or topic ids they carry go along with
        // the login.
        vm.setWelcomeScreenNavArgs(args)
        vm.onEvent(LoginScreenEvent.EmailChanged(email))
        vm.onEvent(LoginScreenEvent.PasswordChanged(password))
        vm.onEvent(LoginScreenEvent.LoginClicked)
        return vm to events
    }

    @Test
    fun registerNewEmailSignsInAndGoesHome() {
        val vm = vm<RegisterViewModel>()
        vm.onEvent(RegisterEvent.EmailChanged("anna@"))
        vm.onEvent(RegisterEvent.PasswordChanged("123"))
        // Both fields must reject a partial address and a 3-character password before valid values
        // are tried.
        assertFalse(vm.uiState.value.isEmailValid || vm.uiState.value.isPasswordValid)
        vm.onEvent(RegisterEvent.EmailChanged("anna@example.com"))
        vm.onEvent(RegisterEvent.PasswordChanged("secret1"))
        assertTrue(vm.uiState.value.isEmailValid && vm.uiState.value.isPasswordValid)

        // The single navigation event must carry fromRegister = true.
        assertEquals(listOf(RegisterNavEvent.NavigateHome(MainNavArgs(fromRegister = true))), register("new-user@example.com"))
        assertTrue(container.userSettingsRepository.current().token.isNotBlank())
        assertTrue(container.appSettingsRepository.current().isLoggedIn())
    }

    @Test
    fun alreadyRegisteredEmailShowsDialogWithTheWayToLogIn() {
        // The first registration takes the address, so the second attempt must meet the
        // e-mail-used dialog.
        register("twice@example.com")
        val vm = vm<RegisterViewModel>()
        val events = vm.collect(vm.eventsFlow)
        vm.onEvent(RegisterEvent.EmailChanged("twice@example.com"))
        vm.onEvent(RegisterEvent.PasswordChanged("another1"))
        vm.onEvent(RegisterEvent.RegisterClicked)
        await("e-mail used dialog") { vm.uiState.value.emailUsedDialog != null }
        val dialog = vm.uiState.value.emailUsedDialog!!
        assertEquals(UiText.Resource(TranslationKey.LOGIN_EMAIL_USED), dialog.title)
        // Confirming emits OpenLogin and clears the dialog, as the next asserts check.
        dialog.onConfirm()
        await("open log-in") { events.isNotEmpty() }
        assertTrue(events.single() is RegisterNavEvent.OpenLogin)
        assertNull(vm.uiState.value.emailUsedDialog)
    }

    @Test
    fun logInWithTheAccount() {
        register("login@example.com")
        // Clearing the session makes the login start from the signed-out state.
        container.userSettingsRepository.let { runBlocking { it.clearSession() } }
        val (vm, events) = login("login@example.com", "secret1")
        assertTrue(vm.uiState.value.isLoginEnabled)
        await("main screen") { events.isNotEmpty() }
        assertEquals(LoginNavigationEvent.OpenMain, events.single())
        assertTrue(vm.uiState.value.isSignedIn)
        assertTrue(container.userSettingsRepository.current().token.isNotBlank())
        // The login click must be tracked with the button name login_user and the screen name
        // login_screen.
        assertTrue(events("button-click").any { it["button"] == "login_user" && it["screen"] == "login_screen" })
    }

    @Test
    fun wrongPasswordShowsInvalidEntryDialogWithTheWayToReset() {
        register("wrong@example.com")
        val (vm, events) = login("wrong@example.com", "not-it")
        await("invalid entry dialog") { vm.uiState.value.dialogValue != null }
        val dialog = vm.uiState.value.dialogValue!!
        assertEquals(UiText.Translated(TranslationKey.INVALID_ENTRY), dialog.title)
        assertEquals(UiText.Translated(TranslationKey.INVALID_EMAIL_OR_PASSWORD), dialog.message)
        // Confirming the invalid-entry dialog emits navigation to the forgot-password destination.
        dialog.onConfirm()
        await("forgot password") { events.isNotEmpty() }
        assertEquals(LoginNavigationEvent.OpenForgotPassword(ForgotPasswordDestination), events.single())
    }

    @Test
    fun logInOfflineDoesNothing() {
        setNetwork(false)
        // The click count is taken before the attempt; the final assert shows an offline login
        // records no click.
        val clicks = events("button-click").size
        val (vm, events) = login("anyone@example.com", "secret1")
        settle()
        assertFalse(vm.uiState.value.isLoading)
        assertTrue(events.isEmpty())
        assertEquals(clicks, events("button-click").size)
    }

    @Test
    fun forgotPasswordForKnownEmailReachesSentScreenUnknownShowsNotFound() {
        register("forgot@example.com")
        val vm = vm<ForgotPasswordViewModel>()
        val effects = vm.collect(vm.effects)
        vm.handleEvent(ForgotPasswordEvent.EmailChanged("nobody@example.com"))
        // A well-formed unknown address passes validation, so the not-found dialog comes from the
        // server's answer.
        assertTrue(vm.uiState.value.emailValid)
        vm.handleEvent(ForgotPasswordEvent.SubmitClicked)
        await("not-found dialog") { vm.uiState.value.dialog != null }
        assertEquals(UiText.Resource(TranslationKey.LOGIN_USER_NOT_FOUND_MESSAGE), vm.uiState.value.dialog!!.message)
        // The dialog is dismissed before the second submit; assertNull at the end shows the
        // success path leaves no dialog.
        vm.uiState.value.dialog!!.onPositiveAction()
        vm.handleEvent(ForgotPasswordEvent.EmailChanged("forgot@example.com"))
        vm.handleEvent(ForgotPasswordEvent.SubmitClicked)
        await("sent screen") { effects.isNotEmpty() }
        assertEquals(ForgotPasswordEffect.Navigate(ResetEmailSentDestination), effects.single())
        assertNull(vm.uiState.value.dialog)
    }

    @Test
    fun continueAsGuest() {
        val vm = vm<WelcomeScreenViewModel>()
        val events = vm.collect(vm.events)
        vm.setNavArgs(WelcomeScreenNavArgs())
        assertTrue(vm.uiState.value!!.registrationVisible)
        vm.onEvent(WelcomeScreenEvent.ContinueWithoutAccount)
        await("home") { events.isNotEmpty() }
        assertEquals(WelcomeNavigationEvent.Completed, events.single())
        assertFalse(container.appSettingsRepository.current().isLoggedIn())
        await("guest tracked") { events("event").any { it["event"] == "guest_btn" } }
    }

    @Test
    fun logInWithFacebookThroughTheStandIn() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Sets the user id that the next Facebook login hands back. The field lives on
        // LoginManager itself, so it outlasts this test.
        LoginManager.nextUserId = "fb-anna"
        // Each call builds a fresh view model. The first sign-in with this id navigates to
        // onboarding with true, and the second with the same id completes directly.
        fun facebook(): WelcomeNavigationEvent {
            val vm = vm<WelcomeScreenViewModel>()
            val events = vm.collect(vm.events)
            vm.setNavArgs(WelcomeScreenNavArgs())
            vm.onEvent(WelcomeScreenEvent.FacebookLogin(activity))
            await("signed in with Facebook") { events.isNotEmpty() }
            return events.single()
        }
        assertEquals(WelcomeNavigationEvent.NavigateAfterLogin(OnboardingDestination.direction(true)), facebook())
        assertTrue(container.appSettingsRepository.current().isLoggedIn())
        assertEquals(WelcomeNavigationEvent.Completed, facebook())
    }

    @Test
    fun cancelledFacebookShowsNothingRefusedGoogleTokenShowsItsDialog() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // With no id, FacebookLogin must leave no error dialog behind.
        LoginManager.nextUserId = null
        val vm = vm<WelcomeScreenViewModel>()
        vm.setNavArgs(WelcomeScreenNavArgs())
        vm.onEvent(WelcomeScreenEvent.FacebookLogin(activity))
        assertNull(vm.uiState.value!!.errorAlertDialog)
        // A Google token the backend refuses must produce the error dialog and turn the loading
        // spinner off.
        vm.onEvent(WelcomeScreenEvent.GoogleLogin("invalid-token"))
        await("Google dialog") { vm.uiState.value!!.errorAlertDialog != null }
        assertEquals(UiText.FromKey(TranslationKey.GOOGLE_LOGIN_ERROR_MESSAGE), vm.uiState.value!!.errorAlertDialog!!.description)
        assertFalse(vm.uiState.value!!.showLoadingSpinner)
        // Restores a user id, because the value on LoginManager outlives this test.
        LoginManager.nextUserId = "stand-in-user"
    }

    @Test
    fun favouritesChosenBeforeSignInAreOnTheAccountAfterIt() {
        register("fav@example.com")
        runBlocking { container.userSettingsRepository.clearSession() }
        // Store and topic ids chosen while signed out travel as nav args. After login, the
        // server's favourite lists must equal them in order.
        val (_, events) = login("fav@example.com", "secret1", WelcomeScreenNavArgs(storeIds = listOf(2, 3), topicIds = listOf(4)))
        await("signed in") { events.isNotEmpty() }
        runBlocking {
            assertEquals(listOf(2, 3), container.api.getFavoriteStores().map { it.id })
            assertEquals(listOf(4), container.api.getFavoriteTopics().map { it.id })
        }
    }
}
