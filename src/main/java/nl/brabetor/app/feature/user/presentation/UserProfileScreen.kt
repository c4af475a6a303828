/*
 * Profile screen that loads the user's profile and tracks the visit once per view model. It shows
 * a log-in button while signed out, and otherwise editable fields whose every change becomes a
 * UserProfileEvent. The system back gesture and the Back button both send Save, and the screen
 * leaves only when the view model emits NavigateBack. After a sign-in it asks the view model once
 * whether to show the registered or logged-in dialog.
 */
package nl.brabetor.app.feature.user.presentation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavHostController
import java.time.LocalDate
import nl.brabetor.app.core.presentation.navigation.navigateTo
import nl.brabetor.app.core.presentation.ui.Events
import nl.brabetor.app.core.presentation.ui.MessageLine
import nl.brabetor.app.core.presentation.ui.PlainButton
import nl.brabetor.app.core.presentation.ui.PlainColumn
import nl.brabetor.app.core.presentation.ui.PlainDialog
import nl.brabetor.app.core.presentation.ui.PlainField
import nl.brabetor.app.feature.user.presentation.viewmodel.UserProfileScreenViewModel
import unnamed.Gender
import unnamed.RegisterArgs
import unnamed.RegisterSuccessDestination
import unnamed.StringKey
import unnamed.UiEvent
import unnamed.UiText
import unnamed.UserProfileEvent
import unnamed.WelcomeDestination

@Composable
internal fun UserProfileScreen(vm: UserProfileScreenViewModel, nav: NavHostController) {
    LaunchedEffect(vm) {
        vm.loadUserProfile()
        vm.onEvent(UserProfileEvent.TrackScreen)
    }
    // Only NavigateBack is handled here; every other UiEvent from the flow is ignored.
    Events(vm.eventFlow) { if (it is UiEvent.NavigateBack) nav.popBackStack() }
    // Intercepting back means leaving always goes through Save and the view model's NavigateBack.
    BackHandler { vm.onEvent(UserProfileEvent.Save) }
    val s by vm.uiState.collectAsState()
    // First opened after a sign-in (its own log-in button among them), once the session shows: the "registered" dialog
    // when opened from the registration's success screen, else the "logged in" one (complete your profile here).
    val registered = nav.previousBackStackEntry?.destination?.route == RegisterSuccessDestination.route
    // Runs on each change of isLoggedIn. The && means takeLoggedInDialog is not called while
    // signed out.
    LaunchedEffect(s.isLoggedIn) {
        if (s.isLoggedIn && vm.takeLoggedInDialog()) vm.onEvent(if (registered) UserProfileEvent.Registered else UserProfileEvent.LoggedIn)
    }
    PlainColumn("Profile") {
        MessageLine()
        if (!s.isLoggedIn) {
            Text("Not logged in")
            // Opens the welcome flow with isLoginOnly set, so it is entered for logging in.
            PlainButton(UiText.Key(StringKey.LOGIN).asString()) { nav.navigateTo(WelcomeDestination.direction(RegisterArgs(isLoginOnly = true))) }
            // Signed out, nothing past the log-in button is drawn.
            return@PlainColumn
        }
        if (s.isLoading) Text("Loading…")
        Text(s.email)
        PlainField("First name", s.firstName) { vm.onEvent(UserProfileEvent.FirstNameChanged(it)) }
        PlainField("Last name", s.lastName) { vm.onEvent(UserProfileEvent.LastNameChanged(it)) }
        Text("Gender: ${s.gender?.value.orEmpty()}")
        // One button per Gender entry; the current choice is shown only in the text above.
        Row { Gender.entries.forEach { g -> PlainButton(g.value) { vm.onEvent(UserProfileEvent.GenderChanged(g)) } } }
        Text(s.dateOfBirthText)
        // Keyed on dateOfBirth, so half-typed text survives recomposition but is replaced when the
        // view model's date changes.
        var birth by remember(s.dateOfBirth) { mutableStateOf(s.dateOfBirth?.toString().orEmpty()) }
        PlainField("Date of birth (yyyy-mm-dd)", birth) {
            birth = it
            // Blank clears the date. Text that LocalDate.parse rejects, e.g. "2001-02", stays in
            // the field but sends no event.
            if (it.isBlank()) vm.onEvent(UserProfileEvent.BirthDateChanged(null))
            else runCatching { LocalDate.parse(it) }.onSuccess { d -> vm.onEvent(UserProfileEvent.BirthDateChanged(d)) }
        }
        if (s.hasUnsavedChanges) Text("Unsaved changes")
        // The save button sends Submit, while Back and the system back gesture send Save.
        PlainButton(UiText.Key(StringKey.SAVE).asString()) { vm.onEvent(UserProfileEvent.Submit) }
        PlainButton("Back") { vm.onEvent(UserProfileEvent.Save) }
        PlainButton(UiText.Key(StringKey.LOGOUT).asString()) { vm.onEvent(UserProfileEvent.LogoutClicked) }
        s.dialog?.let {
            // The positive label defaults to "OK". A negative button appears only when onNegative
            // is set, labelled "Cancel" by default.
            PlainDialog(
                it.title, it.message, (it.positiveText?.asString() ?: "OK") to it.onPositive,
                it.onNegative?.let { neg -> (it.negativeText?.asString() ?: "Cancel") to neg }, it.onDismiss,
            )
        }
    }
}
