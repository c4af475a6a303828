/*
 * Runs a registration screen by holding the form, its loading flag and its dialog in one state
 * flow, and by sending one-shot navigation events through a channel. The register action sends the
 * current state to the registration use case. A result without an error logs the user in, syncs
 * the welcome-screen favorites, marks the terms as accepted, syncs the shopping list and then
 * navigates home. A server error containing "already registered" opens a dialog that leads to
 * login or forgot-password, and any other failure shows a generic error. setWelcomeScreenNavArgs
 * should be called before registering, or the favorites and the auth navigation args stay at their
 * defaults.
 */
package nl.brabetor.app.feature.auth.presentation.viewmodel

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import unnamed.AnalyticsTracker
import unnamed.AuthNavArgs
import unnamed.AuthResponse
import unnamed.BackTarget
import unnamed.ButtonName
import nl.brabetor.app.core.network.ConnectionManager
import unnamed.DeleteAndSyncShoppingListUseCase
import unnamed.DialogState
import unnamed.ErrorHandler
import unnamed.ErrorNotifier
import unnamed.FirebaseManager
import unnamed.HandleLoginUseCase
import unnamed.LoginType
import unnamed.MainNavArgs
import unnamed.NavSection
import unnamed.PutFavoriteStoresUseCase
import unnamed.PutFavoriteTopicsUseCase
import unnamed.RegisterEvent
import unnamed.RegisterNavEvent
import unnamed.RegisterUiState
import unnamed.RegisterUserUseCase
import unnamed.SaveCredentialsUseCase
import unnamed.ScreenName
import unnamed.StringKey
import unnamed.TrackButtonClickUseCase
import unnamed.UiText
import unnamed.WelcomeScreenNavArgs
import unnamed.isValidEmail
import unnamed.isValidPassword

class RegisterViewModel(
    private val connectionManager: ConnectionManager,
    private val registerUserUseCase: RegisterUserUseCase,
    private val putFavoriteStoresUseCase: PutFavoriteStoresUseCase,
    private val putFavoriteTopicsUseCase: PutFavoriteTopicsUseCase,
    private val saveCredentialsUseCase: SaveCredentialsUseCase,
    private val handleLoginUseCase: HandleLoginUseCase,
    private val deleteAndSyncShoppingListUseCase: DeleteAndSyncShoppingListUseCase,
    private val trackButtonClickUseCase: TrackButtonClickUseCase,
) : ViewModel() {
    /**
     * Every change goes through update with copy, so each field change keeps the other fields and
     * the validity flags in the same snapshot.
     */
    private val mutableUiState = MutableStateFlow(RegisterUiState())
    val uiState: StateFlow<RegisterUiState> = mutableUiState.asStateFlow()

    /**
     * This is a rendezvous channel, so send suspends until a collector receives, which is why
     * every emitter launches in viewModelScope; receiveAsFlow hands each event to one collector
     * once.
     */
    private val events = Channel<RegisterNavEvent>()
    val eventsFlow: Flow<RegisterNavEvent> = events.receiveAsFlow()

    // Navigation args from the welcome screen (favorites to sync, passed on to auth navigation)
    private var welcomeScreenNavArgs: WelcomeScreenNavArgs = WelcomeScreenNavArgs()
    /**
     * The stored args are read only later, when favorites are saved after registering or when the
     * dialog navigates, so a call made before registration succeeds is still used.
     */
    fun setWelcomeScreenNavArgs(welcomeScreenNavArgs: WelcomeScreenNavArgs) {
        this.welcomeScreenNavArgs = welcomeScreenNavArgs
    }

    fun onEvent(event: RegisterEvent) {
        when (event) {
            RegisterEvent.BackClicked -> emitNavigateBack()
            RegisterEvent.CloseClicked -> emitClose()
            RegisterEvent.RegisterClicked -> submitRegistration()
            is RegisterEvent.PasswordChanged -> updatePassword(event.password)
            is RegisterEvent.EmailChanged -> updateEmail(event.email)
            is RegisterEvent.OptInChanged -> updateOptIn(event.isChecked)
            is RegisterEvent.SaveCredentials -> saveCredentials(event.activity)
        }
    }

    // region Form updates
    private fun updateEmail(email: String) {
        // Validity is recomputed from the raw text on every change and is stored next to the text
        // it was computed from.
        mutableUiState.update {
            it.copy(
                email = email,
                isEmailValid = email.isValidEmail(),
            )
        }
    }

    private fun updatePassword(password: String) {
        mutableUiState.update {
            it.copy(
                password = password,
                isPasswordValid = password.isValidPassword(),
            )
        }
    }
    // endregion

    // region Register flow
    private fun submitRegistration() {
        // When offline this returns without loading, tracking or any message.
        if (connectionManager.isOffline()) return
        startLoading()
        viewModelScope.launch {
            // Email, password and opt-in are read from the state snapshot when the coroutine runs.
            with(uiState.value) {
                // A thrown failure arrives through the Result and goes through the handler, the
                // crash log and the generic error, while a success can still carry an error
                // string.
                registerUserUseCase.register(
                    email = email,
                    password = password,
                    isOptedIn = isOptedIn,
                )
            }.fold(
                onSuccess = { registerResponse ->
                    handleRegisterResult(registerResponse)
                },
                onFailure = { throwable ->
                    ErrorHandler.handle(throwable)
                    FirebaseManager.logHandledException(throwable)
                    stopLoading()
                    reportRegisterError()
                },
            )
        }
        // This launches without waiting for registration, so the click is tracked for every online
        // attempt whatever the result.
        trackRegisterClick()
    }

    /**
     * A null error means success, and only then is the login run; on a non-null error loading
     * stops before the error is shown.
     */
    private fun handleRegisterResult(registerResponse: AuthResponse) {
        val error = registerResponse.error
        if (error != null) {
            stopLoading()
            handleRegisterError(error)
        } else {
            loginAfterRegister(registerResponse)
        }
    }

    /**
     * Steps run one after another in a single coroutine, so loading stays on through the login and
     * the favorites sync and goes off before the terms flag and the shopping-list sync, with
     * navigation coming last.
     */
    private fun loginAfterRegister(registerResponse: AuthResponse) {
        AnalyticsTracker.trackLogin(LoginType.REGISTER.value)
        viewModelScope.launch {
            handleLoginUseCase.handle(registerResponse)
            saveFavorites()
            stopLoading()
            setTermsAccepted()
            deleteAndSyncShoppingListUseCase.execute()
            emitNavigateHome()
        }
    }
    // endregion

    // region Nav event emitters
    private fun emitNavigateBack() {
        viewModelScope.launch {
            events.send(RegisterNavEvent.NavigateBack(BackTarget))
        }
    }

    private fun emitNavigateHome() {
        viewModelScope.launch {
            events.send(
                RegisterNavEvent.NavigateHome(MainNavArgs.create(fromRegister = true)),
            )
        }
    }
    // endregion

    private fun handleRegisterError(error: String) {
        // The substring check ignores case, so "Email Already Registered" opens the dialog and any
        // other message gets the generic error.
        if (error.contains(other = "already registered", ignoreCase = true)) {
            showEmailUsedDialog()
        } else {
            reportRegisterError()
        }
    }

    private fun reportRegisterError() {
        ErrorNotifier.showGenericError()
    }

    // region Loading
    private fun stopLoading() {
        mutableUiState.update { it.copy(isLoading = false) }
    }

    private fun startLoading() {
        mutableUiState.update { it.copy(isLoading = true) }
    }

    private fun updateOptIn(isOptedIn: Boolean) {
        mutableUiState.update { it.copy(isOptedIn = isOptedIn) }
    }
    // endregion

    // region Credentials
    private fun saveCredentials(activity: Activity) {
        // The credentials come from the current form state, so what is saved is whatever is typed
        // at the time of the event.
        val state = uiState.value
        saveCredentialsUseCase.save(
            activity = activity,
            email = state.email,
            password = state.password,
        )
    }
    // endregion

    // region Favorites sync
    private suspend fun saveFavorites() {
        // An empty list skips its call, and a failed put only shows a generic error, so
        // registration still continues to home.
        val favorites = welcomeScreenNavArgs.favoriteStoreIds
        val topics = welcomeScreenNavArgs.favoriteTopicIds

        if (favorites.isNotEmpty()) {
            // The ids are spread into the vararg put, for example [3, 7] becomes put(3, 7).
            val ids = favorites.toIntArray()
            if (!putFavoriteStoresUseCase.put(*ids)) {
                ErrorNotifier.showGenericError()
            }
        }

        if (topics.isNotEmpty()) {
            val topicIds = topics.toIntArray()
            if (!putFavoriteTopicsUseCase.put(*topicIds)) {
                ErrorNotifier.showGenericError()
            }
        }
    }
    // endregion

    // region Dialogs
    private fun showEmailUsedDialog() {
        // Confirm leads to login and dismiss leads to forgot-password, and both carry the
        // welcome-screen args.
        showDialog(
            DialogState(
                title = UiText.Resource(StringKey.LOGIN_EMAIL_USED),
                message = UiText.Resource(StringKey.LOGIN_EMAIL_USED_TEXT),
                confirmText = UiText.Resource(StringKey.LOGIN),
                dismissText = UiText.Resource(StringKey.FORGET),
                onConfirm = this::onDialogConfirm,
                onDismiss = this::onDialogDismiss,
            ),
        )
    }

    private fun onDialogConfirm() {
        // The dialog is cleared from the state before the navigation event is sent, so the state
        // no longer holds it after either button.
        clearDialog()
        emitLoginNavigation()
    }

    private fun onDialogDismiss() {
        clearDialog()
        emitForgotPasswordNavigation()
    }

    private fun emitLoginNavigation() {
        viewModelScope.launch {
            events.send(
                RegisterNavEvent.OpenLogin(
                    AuthNavArgs.from(welcomeScreenNavArgs),
                ),
            )
        }
    }

    private fun emitForgotPasswordNavigation() {
        viewModelScope.launch {
            events.send(
                RegisterNavEvent.OpenForgotPassword(
                    AuthNavArgs.from(welcomeScreenNavArgs),
                ),
            )
        }
    }

    private fun showDialog(dialog: DialogState) {
        // This is the only dialog slot in the state, so a new dialog replaces any earlier one.
        mutableUiState.update { it.copy(emailUsedDialog = dialog) }
    }

    private fun clearDialog() {
        mutableUiState.update { it.copy(emailUsedDialog = null) }
    }
    // endregion

    // region Analytics & state
    private fun setTermsAccepted() {
        // This is set only after a successful register-and-login, once loading has stopped.
        mutableUiState.update { it.copy(isTermsAccepted = true) }
    }

    private fun emitClose() {
        viewModelScope.launch {
            events.send(RegisterNavEvent.Close)
        }
    }

    private fun trackRegisterClick() {
        // Button, screen and nav section are fixed values, so every register attempt is logged the
        // same way.
        viewModelScope.launch {
            trackButtonClickUseCase.track(
                button = ButtonName.REGISTER_USER.value,
                screen = ScreenName.REGISTER_PASSWORD.value,
                navSection = NavSection.MENU_BOTTOM,
            )
        }
    }
    // endregion
}
