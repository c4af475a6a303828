/*
 * Drives the forgot-password screen. UI events come in through handleEvent, state changes go out
 * as a StateFlow, and one-off navigation or close requests go out through a channel read as a
 * flow. Each email edit writes the email and then recomputes its validity flag in a second state
 * update. Submitting while online sets the loading flag and calls the reset use case in a
 * coroutine. It then clears loading and branches on the response status code to navigate, show a
 * user-not-found dialog or show a generic error.
 */
package nl.brabetor.app.feature.auth.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import nl.brabetor.app.core.network.ConnectionManager
import unnamed.ErrorNotifier
import unnamed.ForgotPasswordEffect
import unnamed.ForgotPasswordEvent
import unnamed.ForgotPasswordState
import unnamed.InfoDialog
import unnamed.ResetEmailSentDestination
import unnamed.ResetPasswordUseCase
import unnamed.TrackButtonClickUseCase
import unnamed.TrackingPosition
import unnamed.TrackingScreen
import unnamed.TrackingView
import unnamed.TranslationKey
import unnamed.UiText
import unnamed.isValidEmail

class ForgotPasswordViewModel(
    private val connectionManager: ConnectionManager,
    private val resetPasswordUseCase: ResetPasswordUseCase,
    private val trackButtonClickUseCase: TrackButtonClickUseCase
) : ViewModel() {
    private val mutableState = MutableStateFlow(ForgotPasswordState())
    val uiState = mutableState.asStateFlow()

    /**
     * With default capacity this channel is a rendezvous channel, so each send suspends in its
     * coroutine until a collector of effects receives the value.
     */
    private val effectChannel = Channel<ForgotPasswordEffect>()
    val effects = effectChannel.receiveAsFlow()

    fun handleEvent(event: ForgotPasswordEvent) {
        when (event) {
            is ForgotPasswordEvent.EmailChanged -> updateEmail(event.email)
            ForgotPasswordEvent.SubmitClicked -> submitPasswordReset()
            ForgotPasswordEvent.CloseClicked -> sendCloseEffect()
        }
    }

    private fun updateEmail(email: String) {
        mutableState.update { currentState -> currentState.copy(email = email) }
        refreshEmailValidity()
    }

    private fun submitPasswordReset() {
        // When offline, submit does nothing at all: no loading flag, no request and no tracking.
        if (connectionManager.isOffline()) {
            return
        }

        showLoading()
        viewModelScope.launch {
            val response = resetPasswordUseCase(uiState.value.email)
            // Loading is cleared before the status is checked, so every outcome ends with
            // isLoading false.
            hideLoading()

            // 200 navigates to the reset-email-sent destination and 404 shows the user-not-found
            // dialog; any other code, for example 500, goes to the shared error notifier.
            when (response.statusCode) {
                200 -> sendSuccessEffect()
                404 -> showUserNotFoundDialog()
                else -> showGenericError()
            }
        }
        // This runs right after the request coroutine is launched, without waiting for its result,
        // so every online submit is tracked whatever the response.
        trackForgotPasswordView()
    }

    private fun sendSuccessEffect() {
        viewModelScope.launch {
            effectChannel.send(ForgotPasswordEffect.Navigate(ResetEmailSentDestination))
        }
    }

    private fun trackForgotPasswordView() {
        viewModelScope.launch {
            trackButtonClickUseCase(
                screenName = TrackingScreen.FORGOT_PASSWORD.value,
                viewName = TrackingView.FORGOT_PASSWORD.value,
                bottomMenu = TrackingPosition.MENU_BOTTOM
            )
        }
    }

    private fun showUserNotFoundDialog() {
        // Both dialog buttons only clear the dialog from state.
        showDialog(
            dialog = InfoDialog(
                title = UiText.Resource(TranslationKey.INVALID_ENTRY),
                message = UiText.Resource(TranslationKey.LOGIN_USER_NOT_FOUND_MESSAGE),
                onPositiveAction = { dismissDialog() },
                onNegativeAction = { dismissDialog() }
            )
        )
    }

    private fun showGenericError() {
        ErrorNotifier.showGenericError()
    }

    private fun hideLoading() {
        mutableState.update { currentState -> currentState.copy(isLoading = false) }
    }

    private fun sendCloseEffect() {
        viewModelScope.launch {
            effectChannel.send(ForgotPasswordEffect.Close)
        }
    }

    private fun dismissDialog() {
        mutableState.update { currentState ->
            currentState.copy(dialog = null)
        }
    }

    private fun refreshEmailValidity() {
        // Validity is computed from the email already held in state, so this must run after the
        // email update in updateEmail.
        mutableState.update { currentState ->
            currentState.copy(emailValid = isValidEmail(currentState.email))
        }
    }

    private fun showDialog(dialog: InfoDialog) {
        mutableState.update { currentState ->
            currentState.copy(dialog = dialog)
        }
    }

    private fun showLoading() {
        mutableState.update { currentState -> currentState.copy(isLoading = true) }
    }
}
