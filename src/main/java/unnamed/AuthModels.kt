/*
 * Models for the welcome, login, register and forgot-password screens and for sign-in answers.
 * Each screen has the same shape: a sealed class of user actions coming in, a data class of UI
 * state, and a sealed class of navigation targets or one-off effects going out. LoginResponse is
 * the one answer type for both sign-in and registration, and AuthResponse and LoginAccount are
 * other names for shown types.
 */
package unnamed

import android.app.Activity
import nl.brabetor.app.core.data.network.UserProfileDto

/** The welcome screen's arguments handed on to log-in and forgot-password. */
object AuthNavArgs {
    /**
     * Returns the very same object, so WelcomeScreenNavArgs has to be a RegisterArgs (the same
     * type or a subtype) for this to compile.
     */
    fun from(args: WelcomeScreenNavArgs): RegisterArgs = args
}

data class MainNavArgs(val fromRegister: Boolean = false) {
    companion object {
        fun create(fromRegister: Boolean) = MainNavArgs(fromRegister)
    }
}

/**
 * A refused sign-in carries these defaults (code 0, no message), because its LoginResponse is
 * built without a status.
 */
data class LoginStatus(val code: Int = 0, val message: String? = null)
typealias LoginAccount = LoginStatus

/** The answer to a sign-in or registration; [errorMessage] or [failedProvider] set = the backend refused it. */
data class LoginResponse(
    val token: String? = null,
    val refreshToken: String? = null,
    val status: LoginStatus = LoginStatus(),
    val user: UserProfileDto? = null,
    val errorMessage: String? = null,
    val failedProvider: String? = null,
) {
    /**
     * Both getters only rename fields: account is status, and error is errorMessage.
     */
    val account: LoginAccount get() = status
    val error: String? get() = errorMessage
}
/**
 * Registration returns this alias, so register and sign-in answers are the same class.
 */
typealias AuthResponse = LoginResponse

/**
 * Holds the HTTP status of the reset request, or -1 when the call threw (see
 * ResetPasswordUseCase).
 */
data class ResetPasswordResponse(val statusCode: Int)

/**
 * The handlers are stored as lambdas, so whoever builds the state decides what a button press or a
 * dismiss does.
 */
data class AlertDialogState(
    val title: UiText,
    val description: UiText,
    val onNegativeBtnClicked: () -> Unit,
    val onDismissRequest: () -> Unit,
)

data class DialogValues(
    val title: UiText,
    val message: UiText,
    val confirmText: UiText,
    val onDismiss: () -> Unit,
    val onConfirm: () -> Unit,
)

data class InfoDialog(val title: UiText, val message: UiText, val onPositiveAction: () -> Unit, val onNegativeAction: () -> Unit)

sealed class WelcomeScreenEvent {
    /**
     * Facebook sign-in gets an Activity here, while Google sign-in arrives already as an ID token.
     */
    data class FacebookLogin(val activity: Activity) : WelcomeScreenEvent()
    data class GoogleLogin(val idToken: String) : WelcomeScreenEvent()
    data object ContinueWithoutAccount : WelcomeScreenEvent()
    data object RegisterAccount : WelcomeScreenEvent()
    data object LoginClicked : WelcomeScreenEvent()
    data object ScreenShown : WelcomeScreenEvent()
    data object GoogleLoginFailed : WelcomeScreenEvent()
    data object NoAction : WelcomeScreenEvent()
}

sealed class WelcomeNavigationEvent {
    data object Completed : WelcomeNavigationEvent()
    data class Navigate(val direction: NavDirection) : WelcomeNavigationEvent()
    data class NavigateAfterLogin(val direction: NavDirection) : WelcomeNavigationEvent()
}

data class WelcomeScreenUiState(
    val registrationVisible: Boolean,
    val showLoadingSpinner: Boolean = false,
    val errorAlertDialog: AlertDialogState? = null,
)

sealed class LoginScreenEvent {
    data object RegisterClicked : LoginScreenEvent()
    data object ForgotPasswordClicked : LoginScreenEvent()
    data object LoginClicked : LoginScreenEvent()
    data class CredentialSignInRequested(val activity: Activity) : LoginScreenEvent()
    data class EmailChanged(val email: String) : LoginScreenEvent()
    data class PasswordChanged(val password: String) : LoginScreenEvent()
    /**
     * Carries the Activity that SaveCredentialsUseCase passes to the device's password manager.
     */
    data class SaveCredentials(val activity: Activity) : LoginScreenEvent()
}

sealed class LoginNavigationEvent {
    data object OpenMain : LoginNavigationEvent()
    data object OpenRegister : LoginNavigationEvent()
    data class OpenForgotPassword(val direction: NavDirection) : LoginNavigationEvent()
    data class OpenOnboarding(val route: String) : LoginNavigationEvent()
}

/**
 * Login stays disabled until something sets isLoginEnabled; all fields start empty or false.
 */
data class LoginUiState(
    val email: String = "",
    val password: String = "",
    val isLoading: Boolean = false,
    val isSignedIn: Boolean = false,
    val isLoginEnabled: Boolean = false,
    val dialogValue: DialogValues? = null,
)

sealed class RegisterEvent {
    data object BackClicked : RegisterEvent()
    data object CloseClicked : RegisterEvent()
    data object RegisterClicked : RegisterEvent()
    data class PasswordChanged(val password: String) : RegisterEvent()
    data class EmailChanged(val email: String) : RegisterEvent()
    data class OptInChanged(val isChecked: Boolean) : RegisterEvent()
    data class SaveCredentials(val activity: Activity) : RegisterEvent()
}

/**
 * NavigateBack carries this stateless marker, so every back event holds the same value.
 */
object BackTarget

sealed class RegisterNavEvent {
    data class NavigateBack(val target: BackTarget) : RegisterNavEvent()
    data class NavigateHome(val args: MainNavArgs) : RegisterNavEvent()
    data class OpenLogin(val args: RegisterArgs) : RegisterNavEvent()
    data class OpenForgotPassword(val args: RegisterArgs) : RegisterNavEvent()
    data object Close : RegisterNavEvent()
}

/**
 * The validity flags start false, so a fresh form counts both the e-mail and the password as
 * invalid until they are checked.
 */
data class RegisterUiState(
    val email: String = "",
    val password: String = "",
    val isEmailValid: Boolean = false,
    val isPasswordValid: Boolean = false,
    val isOptedIn: Boolean = false,
    val isLoading: Boolean = false,
    val emailUsedDialog: DialogState? = null,
    val isTermsAccepted: Boolean = false,
)

sealed class ForgotPasswordEvent {
    data class EmailChanged(val email: String) : ForgotPasswordEvent()
    data object SubmitClicked : ForgotPasswordEvent()
    data object CloseClicked : ForgotPasswordEvent()
}

/**
 * One-off results of the forgot-password screen: go to a direction, or close.
 */
sealed class ForgotPasswordEffect {
    data class Navigate(val direction: NavDirection) : ForgotPasswordEffect()
    data object Close : ForgotPasswordEffect()
}

/**
 * dialog is null while no info dialog shows, and emailValid starts false for the empty e-mail.
 */
data class ForgotPasswordState(
    val email: String = "",
    val emailValid: Boolean = false,
    val isLoading: Boolean = false,
    val dialog: InfoDialog? = null,
)
