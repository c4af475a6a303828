/*
 * Compose screens for the sign-in flow: welcome, e-mail login, registration, registration success,
 * forgotten password and reset e-mail sent. Each screen with a view model hands its nav args to it
 * in a LaunchedEffect, forwards taps and text changes as events, draws the view model's state, and
 * turns the view model's one-shot navigation events into NavHostController calls. Finishing
 * sign-in usually goes through goHome, which pops sign-in routes off the back stack before opening
 * the home tab. Some buttons need an Activity and do nothing when the context does not resolve to
 * one.
 */
package nl.brabetor.app.feature.auth.presentation

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import nl.brabetor.app.core.presentation.navigation.navigateTo
import nl.brabetor.app.core.presentation.ui.Events
import nl.brabetor.app.core.presentation.ui.MessageLine
import nl.brabetor.app.core.presentation.ui.PlainButton
import nl.brabetor.app.core.presentation.ui.PlainColumn
import nl.brabetor.app.core.presentation.ui.PlainDialog
import nl.brabetor.app.core.presentation.ui.PlainField
import nl.brabetor.app.core.presentation.ui.activity
import nl.brabetor.app.feature.auth.presentation.viewmodel.ForgotPasswordViewModel
import nl.brabetor.app.feature.auth.presentation.viewmodel.LoginScreenViewModel
import nl.brabetor.app.feature.auth.presentation.viewmodel.RegisterViewModel
import nl.brabetor.app.feature.auth.presentation.viewmodel.WelcomeScreenViewModel
import nl.brabetor.app.stubs.google.GoogleIdTokens
import unnamed.ForgotPasswordDestination
import unnamed.ForgotPasswordEffect
import unnamed.ForgotPasswordEvent
import unnamed.HomeDestination
import unnamed.LoginDestination
import unnamed.LoginNavigationEvent
import unnamed.LoginScreenEvent
import unnamed.ProfileDestination
import unnamed.RegisterDestination
import unnamed.RegisterEvent
import unnamed.RegisterNavEvent
import unnamed.RegisterSuccessDestination
import unnamed.ResetEmailSentDestination
import unnamed.StoreDetailDestination
import unnamed.WelcomeDestination
import unnamed.StringKey
import unnamed.UiText
import unnamed.WelcomeNavigationEvent
import unnamed.WelcomeScreenEvent
import unnamed.WelcomeScreenNavArgs

/**
 * Resolves a StringKey to display text through UiText.
 */
private fun text(key: StringKey) = UiText.Key(key).asString()

/**
 * The routes goHome pops. The store detail route is in the list, so a store page opened on top of
 * the sign-in screens is closed as well.
 */
private val signInRoutes = listOf(
    WelcomeDestination, StoreDetailDestination, LoginDestination, RegisterDestination, RegisterSuccessDestination,
    ForgotPasswordDestination, ResetEmailSentDestination,
).map { it.route }

/** Closes the sign-in screens, then shows the home tab (a tab keeps its stack: they must not stay in it). */
fun NavHostController.goHome() {
    // Pops while the top route belongs to the sign-in flow, and stops when it does not or when
    // popBackStack reports that nothing was popped. Example: with Home, Welcome, Login on the
    // stack, Login and then Welcome are popped and the loop stops at Home.
    while (currentDestination?.route in signInRoutes && popBackStack()) Unit
    // The home tab is opened only after the pops, so it starts without sign-in screens under it.
    navigateTo(HomeDestination)
}

@Composable
fun WelcomeScreen(vm: WelcomeScreenViewModel, args: WelcomeScreenNavArgs, nav: NavHostController) {
    // Keyed on args, so it runs again for new args; the args are set before ScreenShown so the
    // view model already has them when it handles that event.
    LaunchedEffect(args) {
        vm.setNavArgs(args)
        vm.onEvent(WelcomeScreenEvent.ScreenShown)
    }
    Events(vm.events) {
        when (it) {
            // Completion leaves through goHome; the other two events only push a destination,
            // keeping the welcome screen below it.
            WelcomeNavigationEvent.Completed -> nav.goHome()
            is WelcomeNavigationEvent.Navigate -> nav.navigateTo(it.direction)
            is WelcomeNavigationEvent.NavigateAfterLogin -> nav.navigateTo(it.direction)
        }
    }
    val state by vm.uiState.collectAsState()
    val context = LocalContext.current
    // The event collection and start effect above are set up before this return, so they still run
    // while the state is still null and nothing is drawn.
    val s = state ?: return
    PlainColumn("Welcome") {
        MessageLine()
        if (s.showLoadingSpinner) Text("Loading…")
        // Facebook login needs the Activity; if the context does not resolve to one, the tap is
        // dropped.
        PlainButton("Continue with Facebook") { context.activity()?.let { vm.onEvent(WelcomeScreenEvent.FacebookLogin(it)) } }
        PlainButton("Continue with Google") {
            // The token arrives in a callback; a null token is reported as GoogleLoginFailed
            // instead of a login.
            context.activity()?.let { activity ->
                GoogleIdTokens.request(activity) { token ->
                    vm.onEvent(if (token != null) WelcomeScreenEvent.GoogleLogin(token) else WelcomeScreenEvent.GoogleLoginFailed)
                }
            }
        }
        PlainButton("Log in with e-mail") { vm.onEvent(WelcomeScreenEvent.LoginClicked) }
        // The account button is shown only when the state allows registration.
        if (s.registrationVisible) PlainButton("Create an account") { vm.onEvent(WelcomeScreenEvent.RegisterAccount) }
        PlainButton("Continue without an account") { vm.onEvent(WelcomeScreenEvent.ContinueWithoutAccount) }
        // Only one button: "OK" calls onNegativeBtnClicked, and dismissing calls onDismissRequest.
        s.errorAlertDialog?.let { PlainDialog(it.title, it.description, "OK" to it.onNegativeBtnClicked, null, it.onDismissRequest) }
    }
}

@Composable
fun LoginScreen(vm: LoginScreenViewModel, args: WelcomeScreenNavArgs, nav: NavHostController) {
    // Unlike the welcome screen, no screen-shown event follows the args.
    LaunchedEffect(args) { vm.setWelcomeScreenNavArgs(args) }
    Events(vm.events) {
        when (it) {
            LoginNavigationEvent.OpenMain -> nav.goHome()
            // Registration receives this screen's own args, so the same sign-in context carries
            // over.
            LoginNavigationEvent.OpenRegister -> nav.navigateTo(RegisterDestination.direction(args))
            is LoginNavigationEvent.OpenForgotPassword -> nav.navigateTo(it.direction)
            is LoginNavigationEvent.OpenOnboarding -> nav.navigate(it.route)
        }
    }
    val s by vm.uiState.collectAsState()
    val context = LocalContext.current
    PlainColumn("Log in with e-mail") {
        MessageLine()
        if (s.isLoading) Text("Loading…")
        if (s.isSignedIn) Text("Signed in")
        PlainField("E-mail", s.email) { vm.onEvent(LoginScreenEvent.EmailChanged(it)) }
        PlainField("Password", s.password, password = true) { vm.onEvent(LoginScreenEvent.PasswordChanged(it)) }
        // Enabled only while the state's isLoginEnabled is true.
        PlainButton(text(StringKey.LOGIN), s.isLoginEnabled) { vm.onEvent(LoginScreenEvent.LoginClicked) }
        PlainButton("Use a saved password") { context.activity()?.let { vm.onEvent(LoginScreenEvent.CredentialSignInRequested(it)) } }
        PlainButton("Save this password") { context.activity()?.let { vm.onEvent(LoginScreenEvent.SaveCredentials(it)) } }
        PlainButton("Forgot password") { vm.onEvent(LoginScreenEvent.ForgotPasswordClicked) }
        PlainButton("Create an account") { vm.onEvent(LoginScreenEvent.RegisterClicked) }
        // Confirm uses the dialog's own label; cancelling and dismissing both call onDismiss.
        s.dialogValue?.let { PlainDialog(it.title, it.message, it.confirmText.asString() to it.onConfirm, text(StringKey.CANCEL) to it.onDismiss, it.onDismiss) }
    }
}

@Composable
fun RegisterScreen(vm: RegisterViewModel, args: WelcomeScreenNavArgs, nav: NavHostController) {
    LaunchedEffect(args) { vm.setWelcomeScreenNavArgs(args) }
    Events(vm.eventsFlow) {
        // NavigateBack and Close both just pop. NavigateHome shows the success screen when its
        // args say the user came from registration, and otherwise closes the sign-in screens via
        // goHome.
        when (it) {
            is RegisterNavEvent.NavigateBack, RegisterNavEvent.Close -> nav.popBackStack()
            is RegisterNavEvent.NavigateHome -> if (it.args.fromRegister) nav.navigateTo(RegisterSuccessDestination) else nav.goHome()
            is RegisterNavEvent.OpenLogin -> nav.navigateTo(LoginDestination.direction(it.args))
            is RegisterNavEvent.OpenForgotPassword -> nav.navigateTo(ForgotPasswordDestination)
        }
    }
    val s by vm.uiState.collectAsState()
    val context = LocalContext.current
    PlainColumn("Create an account") {
        MessageLine()
        if (s.isLoading) Text("Loading…")
        PlainField("E-mail", s.email) { vm.onEvent(RegisterEvent.EmailChanged(it)) }
        PlainField("Password (at least 6 characters)", s.password, password = true) { vm.onEvent(RegisterEvent.PasswordChanged(it)) }
        Row {
            Checkbox(s.isOptedIn, { vm.onEvent(RegisterEvent.OptInChanged(it)) })
            Text("Send me offers by e-mail")
        }
        // Enabled only when both e-mail and password are valid and no request is running, so taps
        // during a request are ignored.
        PlainButton("Register", s.isEmailValid && s.isPasswordValid && !s.isLoading) { vm.onEvent(RegisterEvent.RegisterClicked) }
        PlainButton("Save this password") { context.activity()?.let { vm.onEvent(RegisterEvent.SaveCredentials(it)) } }
        PlainButton("Back") { vm.onEvent(RegisterEvent.BackClicked) }
        s.emailUsedDialog?.let {
            // Missing button labels become empty strings instead of hiding the buttons.
            PlainDialog(it.title, it.message, it.confirmText?.asString().orEmpty() to it.onConfirm, it.dismissText?.asString().orEmpty() to it.onDismiss, it.onDismiss)
        }
    }
}

@Composable
fun RegisterSuccessScreen(nav: NavHostController) = PlainColumn(text(StringKey.REGISTERED_SUCCESSFULLY)) {
    // Reached from registration when NavigateHome carries fromRegister.
    Text(text(StringKey.COMPLETE_PROFILE_HERE))
    // Opens the profile without popping the sign-in screens, unlike Continue.
    PlainButton("Complete my profile") { nav.navigateTo(ProfileDestination) }
    // Continue closes the sign-in screens and opens home.
    PlainButton("Continue") { nav.goHome() }
}

@Composable
fun ForgotPasswordScreen(vm: ForgotPasswordViewModel, nav: NavHostController) {
    // This view model names its stream effects and takes events through handleEvent, unlike the
    // other screens.
    Events(vm.effects) {
        when (it) {
            is ForgotPasswordEffect.Navigate -> nav.navigateTo(it.direction)
            // Close pops this screen; Navigate pushes the given direction on top.
            ForgotPasswordEffect.Close -> nav.popBackStack()
        }
    }
    val s by vm.uiState.collectAsState()
    PlainColumn("Forgot password") {
        MessageLine()
        if (s.isLoading) Text("Loading…")
        PlainField("E-mail", s.email) { vm.handleEvent(ForgotPasswordEvent.EmailChanged(it)) }
        // Stays disabled until the state marks the e-mail as valid.
        PlainButton("Send reset e-mail", s.emailValid) { vm.handleEvent(ForgotPasswordEvent.SubmitClicked) }
        PlainButton("Close") { vm.handleEvent(ForgotPasswordEvent.CloseClicked) }
        // "OK" runs onPositiveAction; dismissing runs onNegativeAction; there is no second button.
        s.dialog?.let { PlainDialog(it.title, it.message, "OK" to it.onPositiveAction, null, it.onNegativeAction) }
    }
}

@Composable
fun ResetEmailSentScreen(nav: NavHostController) = PlainColumn("Reset e-mail sent") {
    Text("Check your inbox for a link to choose a new password.")
    // Opens login with isLoginOnly set, so the login screen gets args that differ from those of a
    // normal welcome flow.
    PlainButton(text(StringKey.LOGIN)) { nav.navigateTo(LoginDestination.direction(WelcomeScreenNavArgs(isLoginOnly = true))) }
}
