/*
 * Holds the Compose screens of the More area: the menu, promoted categories, settings and
 * notifications, and the terms and privacy texts. Each screen collects state from its view model
 * and turns taps into that view model's events. Only category taps use a callback instead.
 * Settings requests the notification permission whenever its view model emits an event, and
 * reloads permission state on each resume. Terms and privacy share LegalText, which chooses
 * between the text, a loading line and a retry button.
 */
package nl.brabetor.app.feature.more.presentation.screen

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import nl.brabetor.app.feature.loading.presentation.screen.PlainColumn
import nl.brabetor.app.feature.loading.presentation.screen.PlainDialog
import nl.brabetor.app.feature.loading.presentation.screen.findActivity
import nl.brabetor.app.feature.more.presentation.viewmodel.MoreScreenViewModel
import nl.brabetor.app.feature.privacy_policy.presentation.event.PrivacyPolicyEvent
import nl.brabetor.app.feature.privacy_policy.presentation.viewmodel.PrivacyPolicyViewModel
import nl.brabetor.app.feature.settings_notifications.presentation.viewmodel.SettingsAndNotificationsScreenViewModel
import nl.brabetor.app.feature.terms_and_conditions.presentation.viewmodel.TermsAndConditionsViewModel
import unnamed.CategoryArgs
import unnamed.MessageController
import unnamed.MoreEvent
import unnamed.SettingsOption
import unnamed.SettingsScreenEvent
import unnamed.TermsAndConditionsEvent

@Composable
fun MoreScreen(viewModel: MoreScreenViewModel, onCategory: (CategoryArgs) -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Without a reachable Activity the menu renders nothing. Share and rate events need the
    // activity.
    val activity = LocalContext.current.findActivity() ?: return
    // OpenMore is sent once each time the screen enters composition.
    LaunchedEffect(Unit) { viewModel.handleEvent(MoreEvent.OpenMore) }
    // Local helper: an outlined button that sends the given MoreEvent when tapped.
    val entry = @Composable { label: String, event: MoreEvent -> OutlinedButton(onClick = { viewModel.handleEvent(event) }) { Text(label) } }
    PlainColumn {
        Text(state.welcomeMessage, Modifier.testTag("welcome"))
        // Logged-in users see their profile entry and following count. Everyone else gets two
        // separate login entries.
        if (state.loggedIn) {
            entry("My profile", MoreEvent.Profile)
            Text("Following: ${state.count}")
        } else {
            entry("Log in or register", MoreEvent.HeaderLogin)
            entry("Log in", MoreEvent.Login)
        }
        entry("Stores", MoreEvent.Stores)
        entry("Newest flyers", MoreEvent.NewestFlyers)
        entry("Trending offers", MoreEvent.TrendingOffers)
        entry("All categories", MoreEvent.AllCategories)
        // The header entry appears only when there is at least one promoted category. Each
        // category button below it calls onCategory directly, without a view-model event.
        if (state.promotedCategories.isNotEmpty()) entry("Promoted categories", MoreEvent.PromotedCategory)
        state.promotedCategories.forEach { category -> OutlinedButton(onClick = { onCategory(category) }) { Text(category.name) } }
        entry("Settings and notifications", MoreEvent.Settings)
        entry("Terms and conditions", MoreEvent.TermsAndConditions)
        entry("Privacy policy", MoreEvent.Privacy)
        // The current activity travels inside the share and Play Store events.
        entry("Share the app", MoreEvent.ShareApp(activity))
        entry("Rate the app", MoreEvent.OpenPlayStore(activity))
        Text(state.appVersion)
    }
}

@Composable
fun PromotedCategoriesScreen(categories: List<CategoryArgs>, onCategory: (CategoryArgs) -> Unit) = PlainColumn {
    Text("Promoted categories")
    categories.forEach { category -> OutlinedButton(onClick = { onCategory(category) }) { Text(category.name) } }
}

/** Settings and notifications; [pushOnly] shows just the notification part (the push settings screen). */
@Composable
fun SettingsScreen(viewModel: SettingsAndNotificationsScreenViewModel, pushOnly: Boolean = false) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Messages come from the shared MessageController rather than from the view model.
    val message by MessageController.messages.collectAsStateWithLifecycle()
    // Clears the shared message when this screen leaves composition, so the message does not
    // reappear on the next screen that shows messages.
    DisposableEffect(Unit) { onDispose { MessageController.clear() } }
    // Placed after the effects above, so the message is still cleared even when no Activity is
    // found and nothing else renders.
    val activity = LocalContext.current.findActivity() ?: return
    // Runs on every resume, including a return from the system settings, so the view model can
    // re-read the permission state.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.onEvent(SettingsScreenEvent.Resumed(activity)) }
    // A granted permission turns notifications on. A denial only sends Resumed, so the toggle
    // shows the real state again.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        viewModel.onEvent(if (granted) SettingsScreenEvent.NotificationToggleChanged(true, activity) else SettingsScreenEvent.Resumed(activity))
    }
    LaunchedEffect(Unit) {
        viewModel.events.collect {
            // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions skip the
            // request and refresh the state instead. The content of each event is ignored: every
            // event leads to one of these two paths.
            if (Build.VERSION.SDK_INT >= 33) permission.launch(Manifest.permission.POST_NOTIFICATIONS)
            else viewModel.onEvent(SettingsScreenEvent.Resumed(activity))
        }
    }
    PlainColumn {
        Text("Settings and notifications")
        message?.let { Text(it.asString(), Modifier.testTag("message")) }
        Row {
            Text("Push notifications")
            // The arguments are checked state, change callback and modifier. The view model
            // decides what happens, including asking for the permission through its events.
            Switch(
                state.isNotificationsEnabled, { viewModel.onEvent(SettingsScreenEvent.NotificationToggleChanged(it, activity)) },
                Modifier.testTag("notificationToggle"),
            )
        }
        // The push-only variant stops after the toggle. The dialog below sits outside the column
        // and is still shown.
        if (pushOnly) return@PlainColumn
        if (state.isConsentSettingsAvailable) {
            Button(onClick = { viewModel.onEvent(SettingsScreenEvent.ConsentSettingsClicked(activity)) }) { Text("Privacy options") }
        }
        if (state.isLoggedIn) {
            Button(onClick = { viewModel.onEvent(SettingsScreenEvent.LogoutClicked) }) { Text("Log out") }
            OutlinedButton(onClick = { viewModel.onEvent(SettingsScreenEvent.DeleteAccountClicked) }) { Text("Delete account") }
        }
        // The logout confirmation is inline text with buttons, not a dialog. Choosing LOGOUT
        // confirms and Cancel dismisses it.
        if (state.showLogoutDialog) {
            Text("Do you want to log out?")
            Row {
                Button(onClick = { viewModel.onEvent(SettingsScreenEvent.OptionSelected(SettingsOption.LOGOUT)) }) { Text("Log out now") }
                OutlinedButton(onClick = { viewModel.onEvent(SettingsScreenEvent.LogoutDialogDismissed) }) { Text("Cancel") }
            }
        }
    }
    // The view model's dialog is shown in both the full and the push-only variant.
    PlainDialog(state.dialog)
}

@Composable
fun TermsScreen(viewModel: TermsAndConditionsViewModel) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Page is sent once per entry into composition.
    LaunchedEffect(Unit) { viewModel.onEvent(TermsAndConditionsEvent.Page) }
    // A blank terms title falls back to "Terms and conditions". Refresh serves as the retry
    // action.
    LegalText(state.terms.ifBlank { "Terms and conditions" }, state.text, state.isLoading) { viewModel.onEvent(TermsAndConditionsEvent.Refresh) }
}

@Composable
fun PrivacyScreen(viewModel: PrivacyPolicyViewModel) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Only TrackPage is sent on entry. The policy is fetched again through FetchPolicy when retry
    // is tapped.
    LaunchedEffect(Unit) { viewModel.handleEvent(PrivacyPolicyEvent.TrackPage) }
    // A null content becomes an empty string, which sends LegalText to its loading or retry
    // branch.
    LegalText("Privacy policy", state.content?.text.orEmpty(), state.isLoading) { viewModel.handleEvent(PrivacyPolicyEvent.FetchPolicy) }
}

@Composable
private fun LegalText(title: String, text: String, isLoading: Boolean, onRetry: () -> Unit) = PlainColumn {
    Text(title)
    when {
        // Any non-blank text wins over isLoading, so text that is already shown stays visible
        // during a reload.
        text.isNotBlank() -> Text(text, Modifier.testTag("legalText"))
        isLoading -> Text("Loading…")
        else -> {
            // Reached only when the text is blank and nothing is loading. For example, an empty
            // text with isLoading false shows this message and Try again.
            Text("The text could not be loaded. Check your connection.")
            Button(onClick = onRetry) { Text("Try again") }
        }
    }
}
