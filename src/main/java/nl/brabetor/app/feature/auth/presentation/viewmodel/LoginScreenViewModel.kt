/*
 * Runs the login screen. UI events come in through onEvent and change an immutable LoginUiState
 * held in a MutableStateFlow. One-time navigation goes out through a Channel exposed as a Flow. A
 * typed login and a password loaded through the Credential Manager both pass through performLogin,
 * then onLoginResponse, then completeLogin. completeLogin hands the response on, saves favourites
 * from the welcome screen args, syncs the shopping list and chooses onboarding or main from the
 * account code. The signInStarted flag stops a second credential lookup from starting while the
 * flag is set.
 */
package nl.brabetor.app.feature.auth.presentation.viewmodel

import android.app.Activity
import android.app.Application
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds
import nl.brabetor.app.core.error.ErrorReporter
import unnamed.ButtonPosition
import nl.brabetor.app.core.network.ConnectionManager
import unnamed.DeleteAndSyncShoppingListUseCase
import unnamed.DialogValues
import unnamed.ErrorMessenger
import unnamed.EventTracker
import unnamed.ForgotPasswordDestination
import unnamed.HandleLoginUseCase
import unnamed.Logger
import unnamed.LoginAccount
import unnamed.LoginNavigationEvent
import unnamed.LoginResponse
import unnamed.LoginScreenEvent
import unnamed.LoginUiState
import unnamed.LoginUseCase
import unnamed.OnboardingDestination
import unnamed.PutFavoriteStoresUseCase
import unnamed.PutFavoriteTopicsUseCase
import unnamed.SaveCredentialsUseCase
import unnamed.TextKey
import unnamed.TrackButtonClickUseCase
import unnamed.TrackingButton
import unnamed.TrackingEvent
import unnamed.TrackingScreen
import unnamed.UiText
import unnamed.WelcomeScreenNavArgs
import unnamed.isValidEmail

class LoginScreenViewModel(
    application: Application,
    private val connectionManager: ConnectionManager,
    private val loginUseCase: LoginUseCase,
    private val putFavoriteStoresUseCase: PutFavoriteStoresUseCase,
    private val putFavoriteTopicsUseCase: PutFavoriteTopicsUseCase,
    private val saveCredentialsUseCase: SaveCredentialsUseCase,
    private val handleLoginUseCase: HandleLoginUseCase,
    private val deleteAndSyncShoppingListUseCase: DeleteAndSyncShoppingListUseCase,
    private val trackButtonClickUseCase: TrackButtonClickUseCase
) : ViewModel() {

    private val mutableUiState: MutableStateFlow<LoginUiState> =
        MutableStateFlow(LoginUiState())
    /**
     * Set by the first startCredentialSignIn call so that later requests are ignored. Only the
     * offline retry in loginWithCredentials clears it. After success, failure or an exception it
     * stays true.
     */
    private var signInStarted = false
    val uiState: StateFlow<LoginUiState> = mutableUiState.asStateFlow()
    /**
     * Channel() with no capacity is a rendezvous channel, so send suspends until a collector
     * receives. receiveAsFlow hands each event to only one collector.
     */
    private val eventChannel: Channel<LoginNavigationEvent> = Channel()
    val events: Flow<LoginNavigationEvent> = eventChannel.receiveAsFlow()
    private var welcomeScreenNavArgs = WelcomeScreenNavArgs()
    /**
     * Created with the application context on the first credential lookup, so a screen that never
     * asks for stored credentials never builds it.
     */
    private val sdk: Lazy<CredentialManager> = lazy {
        createSdk(application)
    }

    private fun getSdk(): CredentialManager {
        return sdk.value
    }

    private fun clearDialog() {
        mutableUiState.update {
            it.copy(dialogValue = null)
        }
    }

    private fun onEmailChanged(email: String) {
        mutableUiState.update {
            it.copy(email = email)
        }
        updateLoginEnabled()
    }

    private fun submitLogin() {
        // When offline the click does nothing, and the click is not tracked either. performLogin
        // checks the connection again, because the coroutine runs later.
        if (connectionManager.isOffline()) return
        // The email and password are read when the coroutine starts, not when the click arrives.
        viewModelScope.launch {
            val state = uiState.value
            performLogin(state.email, state.password, isAuto = false)
        }
        trackLoginButtonClick()
    }

    /**
     * Steps run in order inside one coroutine. The handoff comes first, then favourites, then
     * loading is hidden, then the shopping list sync, then navigation. The loading indicator stays
     * up until favourites are saved.
     */
    private fun completeLogin(authResponse: LoginResponse, isAuto: Boolean) {
        EventTracker.trackEvent(TrackingEvent.LOGIN.value)
        viewModelScope.launch {
            handleLoginUseCase.handleLogin(authResponse)
            saveFavorites()
            hideLoading()
            // Only a manual login sets isSignedIn. A login from a stored credential leaves it
            // unchanged.
            if (!isAuto) {
                markSignedIn()
            }
            deleteAndSyncShoppingListUseCase.deleteAndSync()
            handleLoginStatus(authResponse.account)
        }
    }

    private fun hideLoading() {
        mutableUiState.update {
            it.copy(isLoading = false)
        }
    }

    private fun loginWithCredentials(
        credentials: PasswordCredential,
        activity: Activity
    ) {
        viewModelScope.launch {
            if (connectionManager.isOffline()) {
                // Retry the sign-in after a short delay while offline; the lookup may run again.
                delay(1.5.seconds)
                // Without this reset, the retried startCredentialSignIn would return at once,
                // because the flag is still true from the first call.
                signInStarted = false
                startCredentialSignIn(activity)
            } else {
                // Copies the stored credential into the form fields. isLoginEnabled is not
                // recomputed here, because performLogin is called directly.
                mutableUiState.update {
                    it.copy(email = credentials.id, password = credentials.password)
                }
                performLogin(
                    email = credentials.id,
                    password = credentials.password,
                    isAuto = true
                )
            }
        }
    }

    private fun navigateToMain() {
        viewModelScope.launch {
            eventChannel.send(LoginNavigationEvent.OpenMain)
        }
    }

    private fun navigateToForgotPassword() {
        viewModelScope.launch {
            eventChannel.send(
                LoginNavigationEvent.OpenForgotPassword(ForgotPasswordDestination())
            )
        }
    }

    /**
     * Code 100 leads to main. Any other value, such as 0 or 101, leads to onboarding.
     */
    private fun handleLoginStatus(status: LoginAccount) {
        val code = status.code
        if (code != 100) {
            navigateToOnboarding()
        } else {
            navigateToMain()
        }
    }

    private fun navigateToOnboarding() {
        viewModelScope.launch {
            eventChannel.send(
                LoginNavigationEvent.OpenOnboarding(
                    OnboardingDestination.route(true)
                )
            )
        }
    }

    private fun onLoginResponse(
        authResponse: LoginResponse,
        isAuto: Boolean
    ) {
        // A non-null errorMessage means the login failed, even though the Result itself succeeded.
        val errorMessage = authResponse.errorMessage
        if (errorMessage != null) {
            hideLoading()
            // Case-sensitive substring match. "Error: Bad Credentials" opens the
            // invalid-credentials dialog, while "bad credentials" only shows the generic error.
            if (errorMessage.contains("Bad Credentials")) {
                showInvalidCredentialsError()
            } else {
                showGenericError()
            }
        } else {
            completeLogin(authResponse, isAuto)
        }
    }

    private fun onPasswordChanged(password: String) {
        mutableUiState.update {
            it.copy(password = password)
        }
        updateLoginEnabled()
    }

    private fun saveCredentials(activity: Activity) {
        val state = mutableUiState.value
        // Returns only when both fields are blank. If either field is filled, the pair is passed
        // to the save use case.
        if (state.email.isBlank() && state.password.isBlank()) {
            return
        }
        saveCredentialsUseCase.saveCredentials(activity, state.email, state.password)
    }

    /**
     * Stores and topics are handled independently. An empty list skips its call, and a false
     * result only shows a generic error, so the login flow still continues.
     */
    private suspend fun saveFavorites() {
        val storeIds = welcomeScreenNavArgs.favoriteStoreIds
        val topicIds = welcomeScreenNavArgs.favoriteTopicIds

        if (storeIds.isNotEmpty() &&
            !putFavoriteStoresUseCase.putFavoriteStores(*storeIds.toIntArray())
        ) {
            ErrorMessenger.showGenericError()
        }

        if (topicIds.isNotEmpty() &&
            !putFavoriteTopicsUseCase.putFavoriteTopics(*topicIds.toIntArray())
        ) {
            ErrorMessenger.showGenericError()
        }
    }

    private fun showGenericError() {
        ErrorMessenger.showGenericError()
    }

    /**
     * Dismissing the dialog only clears it. Confirming clears it and then emits the
     * forgot-password navigation.
     */
    private fun showInvalidCredentialsError() {
        showDialog(
            DialogValues(
                title = UiText.Translated(TextKey.INVALID_ENTRY),
                message = UiText.Translated(TextKey.INVALID_EMAIL_OR_PASSWORD),
                confirmText = UiText.Translated(TextKey.FORGET),
                onDismiss = {
                    onErrorDismiss()
                },
                onConfirm = {
                    onErrorForget()
                }
            )
        )
    }

    private fun onErrorForget() {
        clearDialog()
        navigateToForgotPassword()
    }

    private fun onErrorDismiss() {
        clearDialog()
    }

    private fun showDialog(dialogValues: DialogValues) {
        mutableUiState.update {
            it.copy(dialogValue = dialogValues)
        }
    }

    /**
     * When offline this returns without showing loading or any error, so nothing on screen
     * changes. Every other path ends with loading hidden, either here or in
     * onLoginResponse/completeLogin.
     */
    private suspend fun performLogin(
        email: String,
        password: String,
        isAuto: Boolean
    ) {
        if (connectionManager.isOffline()) {
            return
        }
        showLoading()
        // Failures arrive as the Result's exception. They are logged, reported and shown as a
        // generic error.
        val result = loginUseCase.login(email, password)

        val error = result.exceptionOrNull()
        if (error != null) {
            Logger.error(error)
            ErrorReporter.report(error)
            hideLoading()
            showGenericError()
        } else {
            onLoginResponse(
                result.getOrThrow(),
                isAuto
            )
        }
    }

    private fun showLoading() {
        mutableUiState.update {
            it.copy(isLoading = true)
        }
    }

    private fun startCredentialSignIn(activity: Activity) {
        if (signInStarted) return
        else signInStarted = true

        viewModelScope.launch {
            try {
                // Asks only for saved passwords; no other credential types are requested.
                val request = GetCredentialRequest(listOf(GetPasswordOption()))
                val result = getSdk().getCredential(activity, request)

                // A credential that is not a password ends the lookup silently, and signInStarted
                // stays true.
                val credentials = result.credential as? PasswordCredential ?: return@launch

                loginWithCredentials(credentials, activity)
            } catch (exception: Exception) {
                Logger.error(exception)
                ErrorReporter.report(exception)
            }
        }
    }

    /**
     * Launched separately, so tracking runs on its own and does not wait on the login coroutine.
     */
    private fun trackLoginButtonClick() {
        viewModelScope.launch {
            trackButtonClickUseCase.trackButtonClick(
                TrackingButton.LOGIN_USER.value,
                TrackingScreen.LOGIN_SCREEN.value,
                ButtonPosition.MENU_BOTTOM
            )
        }
    }

    private fun markSignedIn() {
        mutableUiState.update {
            it.copy(isSignedIn = true)
        }
    }

    /**
     * Recomputed after every email or password edit from the updated state. For example, a valid
     * email with password "   " gives false, because a blank password is rejected.
     */
    private fun updateLoginEnabled() {
        mutableUiState.update {
            it.copy(
                isLoginEnabled = isValidEmail(it.email) && !it.password.isBlank()
            )
        }
    }

    private fun createSdk(application: Application): CredentialManager {
        return CredentialManager.create(application)
    }

    /**
     * Public entry point for screen events. The when covers each event type, and each branch
     * delegates to a private handler.
     */
    fun onEvent(event: LoginScreenEvent) {
        when (event) {
            LoginScreenEvent.RegisterClicked -> {
                navigateToRegister()
            }
            LoginScreenEvent.ForgotPasswordClicked -> {
                navigateToForgotPassword()
            }
            LoginScreenEvent.LoginClicked -> {
                submitLogin()
            }
            is LoginScreenEvent.CredentialSignInRequested -> {
                startCredentialSignIn(event.activity)
            }
            is LoginScreenEvent.EmailChanged -> {
                onEmailChanged(event.email)
            }
            is LoginScreenEvent.PasswordChanged -> {
                onPasswordChanged(event.password)
            }
            is LoginScreenEvent.SaveCredentials -> {
                saveCredentials(event.activity)
            }
        }
    }

    private fun navigateToRegister() {
        viewModelScope.launch {
            eventChannel.send(LoginNavigationEvent.OpenRegister)
        }
    }

    /**
     * Replaces the args wholesale. saveFavorites reads whatever was set last, at the moment a
     * login completes.
     */
    fun setWelcomeScreenNavArgs(args: WelcomeScreenNavArgs) {
        welcomeScreenNavArgs = args
    }
}
