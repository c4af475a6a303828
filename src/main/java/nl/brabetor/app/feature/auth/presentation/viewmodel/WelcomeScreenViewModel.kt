/*
 * Runs the welcome screen's sign-in flow: it starts a Facebook SDK login or takes a Google ID
 * token, exchanges either with a login use case, and on success stores the session, saves the
 * favorite store and topic ids from the nav args, syncs the shopping list, then sends a navigation
 * event. UI state starts as null and is only created by setNavArgs, so the spinner and dialog
 * updates change nothing until that call has been made. Navigation is sent as one-shot events
 * through a channel, while button clicks and the screen view are tracked in their own coroutines.
 */
package nl.brabetor.app.feature.auth.presentation.viewmodel

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.folhetospromocionais.app.R
import java.time.Instant
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import nl.brabetor.app.core.error.ErrorReporter
import timber.log.Timber
import unnamed.AlertDialogState
import unnamed.AnalyticsEvent
import unnamed.AnalyticsTracker
import unnamed.AppSettings
import unnamed.AppSettingsRepository
import unnamed.ClickLocation
import unnamed.ClickSection
import nl.brabetor.app.core.network.ConnectionManager
import unnamed.DeleteAndSyncShoppingListUseCase
import unnamed.GlobalErrorHandler
import unnamed.HandleLoginUseCase
import unnamed.LoginDestination
import unnamed.LoginResponse
import unnamed.LoginStatus
import unnamed.LoginWithFacebookUseCase
import unnamed.LoginWithGoogleUseCase
import unnamed.NavDirection
import unnamed.OnboardingDestination
import unnamed.PutFavoriteStoresUseCase
import unnamed.PutFavoriteTopicsUseCase
import unnamed.RegisterDestination
import unnamed.TextKey
import unnamed.TrackButtonClickUseCase
import unnamed.TrackPageViewUseCase
import unnamed.TrackingButton
import unnamed.TrackingScreen
import unnamed.UiText
import unnamed.WelcomeNavigationEvent
import unnamed.WelcomeScreenEvent
import unnamed.WelcomeScreenNavArgs
import unnamed.WelcomeScreenUiState

class WelcomeScreenViewModel(
    private val application: Application,
    private val putFavoriteStoresUseCase: PutFavoriteStoresUseCase,
    private val putFavoriteTopicsUseCase: PutFavoriteTopicsUseCase,
    private val connectionManager: ConnectionManager,
    private val loginWithFacebookUseCase: LoginWithFacebookUseCase,
    private val loginWithGoogleUseCase: LoginWithGoogleUseCase,
    private val handleLoginUseCase: HandleLoginUseCase,
    private val appSettingsRepository: AppSettingsRepository,
    private val deleteAndSyncShoppingListUseCase: DeleteAndSyncShoppingListUseCase,
    private val trackButtonClickUseCase: TrackButtonClickUseCase,
    private val trackPageViewUseCase: TrackPageViewUseCase,
) : ViewModel() {

    /**
     * Shared by registerCallback in init and logInWithReadPermissions, so the result of the login
     * the SDK starts is delivered to loginCallback.
     */
    private val callbackManager = CallbackManager.Factory.create()
    private val loginManager = LoginManager.getInstance()

    /**
     * Null until setNavArgs runs; every copy-based update below uses ?.copy and leaves a null
     * state as it is.
     */
    private val mutableUiState = MutableStateFlow<WelcomeScreenUiState?>(null)
    val uiState = mutableUiState.asStateFlow()

    /**
     * A default Channel has no buffer, so each send suspends until the UI collects it, and each
     * event reaches only one collector, once.
     */
    private val eventChannel = Channel<WelcomeNavigationEvent>()
    val events = eventChannel.receiveAsFlow()

    /**
     * Holds default args until setNavArgs replaces them; saveFavorites and the register and login
     * directions read the current value.
     */
    private var welcomeScreenNavArgs: WelcomeScreenNavArgs = WelcomeScreenNavArgs()

    private val loginCallback = object : FacebookCallback<LoginResult> {

        override fun onSuccess(result: LoginResult) {
            loginWithFacebookAccessToken(result.accessToken.token)
        }

        // Cancelling shows nothing; no spinner needs hiding because setLoading only runs once a
        // token arrives.
        override fun onCancel() { /* no-op */ }

        override fun onError(error: FacebookException) {
            showFacebookError()
        }
    }

    // region Lifecycle

    init {
        // Clears any Facebook session the SDK already holds before the callback is registered, so
        // each login on this screen goes through the SDK again.
        loginManager.logOut()
        loginManager.registerCallback(
            callbackManager,
            loginCallback,
        )
    }

    /**
     * Built once, on the first onboarding navigation after a login, and reused after that.
     */
    private val onboardingDirection: NavDirection
            by lazy {
                OnboardingDestination.direction(true)
            }

    override fun onCleared() {
        super.onCleared()

        // LoginManager is a process-wide singleton, so the callback is unregistered here;
        // otherwise it would keep a reference to this cleared ViewModel.
        loginManager.unregisterCallback(callbackManager)
    }

    // endregion Lifecycle

    // region Event Handling

    fun onEvent(event: WelcomeScreenEvent) {
        when (event) {
            is WelcomeScreenEvent.FacebookLogin -> loginWithFacebook(event.activity)
            is WelcomeScreenEvent.GoogleLogin -> loginWithGoogle(event.idToken)
            WelcomeScreenEvent.ContinueWithoutAccount -> continueWithoutAccount()
            WelcomeScreenEvent.RegisterAccount -> registerAccount()
            WelcomeScreenEvent.LoginClicked -> emitLoginNavigation()
            WelcomeScreenEvent.ScreenShown -> trackWelcomeScreenIfNeeded()
            WelcomeScreenEvent.GoogleLoginFailed -> showGoogleError()
            WelcomeScreenEvent.NoAction -> { /* no-op */ }
        }
    }

    private fun continueWithoutAccount() {
        // Offline taps are ignored without any message, and because of this early return the click
        // is not tracked either.
        if (connectionManager.isOffline()) return

        // Favorites are saved before the Completed event is sent, so home is reached only after
        // the store and topic calls finish.
        viewModelScope.launch {
            saveFavorites()

            AnalyticsTracker.logEvent(AnalyticsEvent.GUEST_BTN.value)

            emitHomeNavigation()
        }

        // Runs as soon as the coroutine above has been launched, without waiting for the favorites
        // or the navigation.
        trackButtonClick(TrackingButton.CONTINUE_WITHOUT_ACCOUNT.value)
    }

    private fun registerAccount() {
        // Forwards the same nav args, so the register screen receives the store and topic ids too.
        emitNavigation(RegisterDestination.direction(welcomeScreenNavArgs))

        trackButtonClick(TrackingButton.REGISTER_ACCOUNT.value)
    }

    private fun loginWithFacebook(activity: Activity) {
        startFacebookSdkLogin(context = activity)

        // Logged as soon as the SDK login starts, whatever its outcome.
        AnalyticsTracker.logEvent(AnalyticsEvent.FACEBOOK_LOGIN.value)

        trackButtonClick(TrackingButton.FACEBOOK_LOGIN.value)
    }

    private fun startFacebookSdkLogin(context: Context) {
        // The cast needs a context that is an ActivityResultRegistryOwner; any other Context
        // throws ClassCastException. Only the email read permission is requested.
        loginManager.logInWithReadPermissions(
            context as ActivityResultRegistryOwner,
            callbackManager,
            listOf("email"),
        )
    }

    private fun loginWithFacebookAccessToken(token: String) {
        // The spinner stays on after a successful exchange; processLoginResult or the steps after
        // it decide when it is hidden.
        setLoading()

        viewModelScope.launch {
            // The Facebook app id from resources is sent along with the user's access token.
            loginWithFacebookUseCase.execute(
                token,
                application.getString(R.string.facebook_app_id)
            ).onSuccess { loginResult ->
                processLoginResult(loginResult)
            }.onFailure { throwable ->
                Timber.e(throwable)
                ErrorReporter.report(throwable)

                // The spinner is cleared before the Facebook dialog is set, so the failure leaves
                // the dialog showing and no spinner.
                hideLoading()

                showFacebookError()
            }
        }
    }

    private fun loginWithGoogle(idToken: String) {
        setLoading()

        viewModelScope.launch {
            loginWithGoogleUseCase.execute(idToken)
                .onSuccess { loginResult ->
                    processLoginResult(loginResult = loginResult)
                }.onFailure { throwable ->
                    Timber.e(throwable)
                    ErrorReporter.report(throwable)

                    hideLoading()

                    showGoogleError()
                }
        }

        // Like the click tracking below, this runs right after the exchange is launched, before
        // its result is known.
        AnalyticsTracker.logEvent(AnalyticsEvent.GOOGLE_LOGIN.value)

        trackButtonClick(TrackingButton.GOOGLE_LOGIN.value)
    }

    // endregion Event Handling

    private fun processLoginResult(loginResult: LoginResponse) {
        // A successful call can still name a failed provider; in that case no session is stored
        // and an error is shown instead.
        val failedProvider = loginResult.failedProvider

        if (failedProvider != null) {
            hideLoading()

            handleLoginProvider(failedProvider)
        } else {
            handleLoginResult(loginResponse = loginResult)
        }
    }

    private fun handleLoginProvider(provider: String) {
        when {
            // Matched without regard to case, so "Facebook" or "GOOGLE" get their own dialogs; any
            // other value goes to the global generic error.
            provider.equals(other = "facebook", ignoreCase = true) -> showFacebookError()
            provider.equals(other = "google", ignoreCase = true) -> showGoogleError()
            else -> showGenericError()
        }
    }

    private fun handleLoginResult(loginResponse: LoginResponse) {
        AnalyticsTracker.logEvent(AnalyticsEvent.LOGIN.value)

        // These calls run one after another: the session is stored first, then favorites are
        // saved, then the shopping list is synced, and navigation comes last.
        viewModelScope.launch {
            handleLoginUseCase.execute(loginResponse)

            saveFavorites()

            deleteAndSyncShoppingListUseCase.execute()

            handleResultCode(
                status = loginResponse.status
            )
        }
    }

    /**
     * Code 100 sends Completed (home). Any other code, for example 200, sends NavigateAfterLogin
     * with the onboarding direction.
     */
    private fun handleResultCode(status: LoginStatus) =
        if (status.code == 100) emitHomeNavigation()
        else navigateToOnboarding()

    private fun emitHomeNavigation() {
        // Sent from its own coroutine, so callers do not suspend while the channel waits for a
        // collector.
        viewModelScope.launch {
            eventChannel.send(WelcomeNavigationEvent.Completed)
        }
    }

    private fun emitLoginNavigation() {
        emitNavigation(
            direction = LoginDestination.direction(welcomeScreenNavArgs)
        )
    }

    private fun emitNavigation(direction: NavDirection) {
        viewModelScope.launch {
            eventChannel.send(WelcomeNavigationEvent.Navigate(direction))
        }
    }

    private fun navigateToOnboarding() {
        emitNavigationAfterLogin(direction = onboardingDirection)
    }

    private fun emitNavigationAfterLogin(direction: NavDirection) {
        // Kept as a separate event type from the Navigate events used for the register and login
        // screens.
        viewModelScope.launch {
            eventChannel.send(WelcomeNavigationEvent.NavigateAfterLogin(direction))
        }
    }

    /**
     * Stores are saved first, then topics, each only if its list is not empty. A failed store call
     * shows the generic error but does not stop the topic call. Example: storeIds [3, 7] and no
     * topicIds makes one call with 3 and 7, then returns.
     */
    private suspend fun saveFavorites() {
        val ids = welcomeScreenNavArgs.storeIds

        val topicIds = welcomeScreenNavArgs.topicIds

        if (ids.isNotEmpty()) {
            setLoading()

            val success = putFavoriteStoresUseCase.execute(
                *ids.toIntArray()
            )

            hideLoading()

            if (!success) showGenericError()
        }

        if (topicIds.isEmpty()) return

        setLoading()

        // The ids are spread into the use case's vararg parameter.
        val success = putFavoriteTopicsUseCase.execute(
            *topicIds.toIntArray()
        )

        hideLoading()

        if (!success) showGenericError()
    }

    /**
     * Replaces the whole UI state (see setRegistrationVisible), so any spinner or dialog that was
     * showing is dropped. Registration is hidden for login-only args.
     */
    fun setNavArgs(welcomeScreenNavArgs: WelcomeScreenNavArgs) {
        this.welcomeScreenNavArgs = welcomeScreenNavArgs

        setRegistrationVisible(visible = !welcomeScreenNavArgs.isLoginOnly)

        updateAppSettings()
    }

    private fun updateAppSettings() {
        // The last-shown time is recorded only when the full welcome screen opens, not for
        // login-only args.
        if (welcomeScreenNavArgs.isLoginOnly) return

        viewModelScope.launch {
            appSettingsRepository.updateSettings { currentAppSettings: AppSettings ->
                currentAppSettings.copy(
                    welcomeScreenLastShownAt = Instant.now(),
                )
            }
        }
    }

    private fun dismissDialog() {
        // The previous value returned by getAndUpdate is ignored, so this acts like update.
        mutableUiState.getAndUpdate { currentUiState ->
            currentUiState?.copy(
                errorAlertDialog = null,
            )
        }
    }

    private fun setLoading() {
        mutableUiState.getAndUpdate { currentUiState ->
            currentUiState?.copy(
                showLoadingSpinner = true,
            )
        }
    }

    /**
     * Hides the spinner only. It leaves any error dialog in place.
     */
    private fun hideLoading() {
        mutableUiState.getAndUpdate { currentUiState ->
            currentUiState?.copy(
                showLoadingSpinner = false,
            )
        }
    }

    private fun setRegistrationVisible(visible: Boolean) {
        // The current state is not read; a new state is built in which every field except
        // registrationVisible keeps its default.
        mutableUiState.update {
            WelcomeScreenUiState(
                registrationVisible = visible,
            )
        }
    }

    /**
     * The dialog can be null, and passing null clears it.
     */
    private fun showErrorDialog(dialog: AlertDialogState?) {
        mutableUiState.getAndUpdate { currentUiState ->
            currentUiState?.copy(
                errorAlertDialog = dialog,
            )
        }
    }

    private fun showFacebookError() {
        // The negative button and a dismiss request both clear the dialog through dismissDialog.
        showErrorDialog(
            dialog = AlertDialogState(
                title = UiText.FromKey(TextKey.LOGIN_FAILED_TITLE),
                description = UiText.FromKey(TextKey.FACEBOOK_LOGIN_ERROR_MESSAGE),
                onNegativeBtnClicked = ::dismissDialog,
                onDismissRequest = ::dismissDialog,
            ),
        )
    }

    private fun showGoogleError() {
        showErrorDialog(
            dialog = AlertDialogState(
                title = UiText.FromKey(TextKey.LOGIN_FAILED_TITLE),
                description = UiText.FromKey(TextKey.GOOGLE_LOGIN_ERROR_MESSAGE),
                onNegativeBtnClicked = ::dismissDialog,
                onDismissRequest = ::dismissDialog,
            ),
        )
    }

    private fun showGenericError() {
        // Handled by the app-wide error handler rather than by the dialog in this screen's state.
        GlobalErrorHandler.showGenericError()
    }

    private fun trackButtonClick(buttonName: String) {
        viewModelScope.launch {
            // Every click from this screen is tagged with the welcome screen name and the login
            // popup as its location and section.
            trackButtonClickUseCase.execute(
                buttonName,
                TrackingScreen.WELCOME_SCREEN.value,
                ClickLocation.LOGIN_POPUP,
                ClickSection.LOGIN_POPUP,
            )
        }
    }

    private fun trackWelcomeScreenIfNeeded() {
        viewModelScope.launch {
            val shouldTrack = AnalyticsTracker.shouldTrackScreen(TrackingScreen.WELCOME_SCREEN)

            // If AnalyticsTracker says the screen should not be tracked, neither the page view nor
            // the screen view is recorded.
            if (!shouldTrack) return@launch

            trackPageView()

            trackWelcomeScreenView()
        }
    }

    private suspend fun trackPageView() {
        trackPageViewUseCase.execute(TrackingScreen.WELCOME_SCREEN)
    }

    private fun trackWelcomeScreenView() {
        AnalyticsTracker.logScreenView(TrackingScreen.WELCOME_SCREEN)
    }
}
