/*
 * Robolectric tests that drive the More, settings-and-notifications, terms and privacy view models
 * directly, without composing any UI, against the backend and settings repositories provided by
 * StartTestBase. Navigation and screen events are collected on an Unconfined scope, so each
 * emission is recorded during the call that causes it, and the scope is cancelled once the events
 * of interest are in. Intents started from a bare ComponentActivity are read back from its
 * Robolectric shadow. Backend effects are checked through recorded tracking events or by repeating
 * a login. Several tests switch the network off or restart the backend to cover offline and
 * failure paths.
 */
package nl.brabetor.app.feature.more

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import backend.BackendServer
import nl.brabetor.app.feature.more.presentation.viewmodel.MoreScreenViewModel
import nl.brabetor.app.feature.privacy_policy.presentation.viewmodel.PrivacyPolicyViewModel
import nl.brabetor.app.feature.settings_notifications.presentation.viewmodel.SettingsAndNotificationsScreenViewModel
import nl.brabetor.app.feature.terms_and_conditions.presentation.viewmodel.TermsAndConditionsViewModel
import nl.brabetor.app.start.StartTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AllCategoriesDestination
import unnamed.FlyersDestination
import unnamed.MessageController
import unnamed.MoreEvent
import unnamed.NavigationEvent
import unnamed.Navigator
import unnamed.OffersDestination
import unnamed.PrivacyPolicyDestination
import unnamed.ProfileDestination
import unnamed.PromotedCategoryDestination
import unnamed.SettingsDestination
import unnamed.SettingsOption
import unnamed.SettingsScreenEvent
import unnamed.StoresDestination
import unnamed.TermsAndConditionsDestination
import unnamed.TranslationKey
import unnamed.UiText

/** The More tab, settings and notifications, and the legal texts. */
@RunWith(RobolectricTestRunner::class)
class MoreAndSettingsTest : StartTestBase() {
    /**
     * A lazily built host activity, driven to resumed by setup, which is passed to events that
     * start intents or need permissions.
     */
    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    @Test
    fun moreShowsWelcomeVersionAndPromotedCategoriesAndEachEntryOpensItsScreen() {
        val vm = viewModel(MoreScreenViewModel::class.java)
        // The view model loads asynchronously, so both fields must be filled before their values
        // are checked.
        await("loaded") { vm.state.value.welcomeMessage.isNotBlank() && vm.state.value.promotedCategories.isNotEmpty() }
        assertEquals("Welcome! Log in to keep your favourites on every device.", vm.state.value.welcomeMessage)
        assertTrue(vm.state.value.appVersion.startsWith("Version"))
        // The promoted categories are expected in the backend's order, with ids 1 and 2.
        assertEquals(listOf(1, 2), vm.state.value.promotedCategories.map { it.id })
        val routes = mutableListOf<String>()
        // Dispatchers.Unconfined runs the collector in the emitting call, so each navigation
        // triggered by handleEvent is in routes before the next line runs.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // Only Navigate events are kept; any other NavigationEvent is ignored.
        Navigator.events.onEach { if (it is NavigationEvent.Navigate) routes += it.destination.route }.launchIn(scope)
        val entries = listOf(
            MoreEvent.Profile to ProfileDestination.route, MoreEvent.Stores to StoresDestination.route,
            MoreEvent.NewestFlyers to FlyersDestination.route, MoreEvent.TrendingOffers to OffersDestination.route,
            MoreEvent.AllCategories to AllCategoriesDestination.route, MoreEvent.PromotedCategory to PromotedCategoryDestination.route,
            MoreEvent.Settings to SettingsDestination.route, MoreEvent.TermsAndConditions to TermsAndConditionsDestination.route,
            MoreEvent.Privacy to PrivacyPolicyDestination.route,
        )
        // Each entry must yield exactly one navigation in list order, which the take(entries.size)
        // comparison below checks.
        entries.forEach { vm.handleEvent(it.first) }
        // Login goes last because its route carries arguments after "login" and is checked
        // separately with startsWith.
        vm.handleEvent(MoreEvent.Login)
        // Cancelling stops the collector on the shared Navigator events before the assertions.
        scope.cancel()
        assertEquals(entries.map { it.second }, routes.take(entries.size))
        assertTrue(routes.last().startsWith("login"))
    }

    @Test
    fun shareHandsTheBackendsTextToTheShareSheet() {
        val vm = viewModel(MoreScreenViewModel::class.java)
        vm.handleEvent(MoreEvent.ShareApp(activity))
        // The share text comes from the backend, so the chooser starts only after that fetch;
        // peeking checks for it without consuming the started intent.
        await("share sheet") { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated on newer API levels, and its warning is
        // suppressed here.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The ACTION_SEND intent inside the chooser must carry the backend's text in EXTRA_TEXT.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Find all weekly flyers"))
    }

    @Test
    fun rateOpensTheStorePageOrElseTheWebPage() {
        val vm = viewModel(MoreScreenViewModel::class.java)
        vm.handleEvent(MoreEvent.OpenPlayStore(activity))
        // Robolectric does not check yet whether anything resolves an intent, so the first
        // attempt's market: URI is recorded as started.
        assertEquals("market://details?id=${app.packageName}", shadowOf(activity).nextStartedActivity.dataString)
        // From here, starting an intent that nothing resolves throws ActivityNotFoundException, so
        // the market intent fails. The ResolveInfo registered next makes only the web URL
        // resolvable, and the test expects the web URL to be opened.
        shadowOf(app).checkActivities(true)
        val web = "https://play.google.com/store/apps/details?id=${app.packageName}"
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser)
        vm.handleEvent(MoreEvent.OpenPlayStore(activity))
        assertEquals(web, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun notificationToggleTellsTheBackendBothWays() {
        // With the permission granted, toggling needs no prompt and goes straight to the backend
        // and settings.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val vm = viewModel(SettingsAndNotificationsScreenViewModel::class.java)
        vm.onEvent(SettingsScreenEvent.NotificationToggleChanged(false, activity))
        // The last notification-settings event must carry enabled=false, which shows the
        // switch-off reached the backend.
        await("off sent") { events("notification-settings").lastOrNull()?.get("enabled") == false }
        assertFalse(container.appSettingsRepository.current().isReceivePushNotifications)
        vm.onEvent(SettingsScreenEvent.NotificationToggleChanged(true, activity))
        await("on sent") { events("notification-settings").lastOrNull()?.get("enabled") == true }
        // Both the screen state and the stored setting must follow the switch back on.
        assertTrue(vm.uiState.value.isNotificationsEnabled)
        assertTrue(container.appSettingsRepository.current().isReceivePushNotifications)
    }

    @Test
    fun notificationToggleWithPermissionDeniedAsksThenShowsTheDialog() {
        // Both the runtime permission and the app's notifications switch are off, so enabling
        // cannot succeed directly.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val vm = viewModel(SettingsAndNotificationsScreenViewModel::class.java)
        // Records screen events from the view model. The first denied attempt must emit at least
        // one event and clear the first-permission-request flag without showing a dialog.
        val refreshes = mutableListOf<Unit>()
        val scope = CoroutineScope(Dispatchers.Unconfined)
        vm.events.onEach { refreshes += it }.launchIn(scope)
        vm.onEvent(SettingsScreenEvent.NotificationToggleChanged(true, activity))
        await("first denial asks again") { refreshes.isNotEmpty() && !container.appSettingsRepository.current().isFirstPermissionRequest }
        scope.cancel()
        assertNull(vm.uiState.value.dialog)
        // The second attempt comes after the first request has been used up, so it must show the
        // dialog instead of asking again.
        vm.onEvent(SettingsScreenEvent.NotificationToggleChanged(true, activity))
        await("dialog") { vm.uiState.value.dialog != null }
        assertEquals(UiText.Translation(TranslationKey.PUSH_NOTIFICATION_PERMISSION), vm.uiState.value.dialog!!.title)
        // A failed enable still reports enabled=false to the backend.
        await("off sent") { events("notification-settings").lastOrNull()?.get("enabled") == false }
        // The dialog's positive action must open the system notification settings for the app
        // while the switch stays off.
        vm.uiState.value.dialog!!.onPositive()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertFalse(vm.uiState.value.isNotificationsEnabled)
    }

    @Test
    fun deleteAccountRemovesItOnTheBackendAndSignsOut() {
        // signIn logs in on the backend and stores the token and logged-in flag directly, without
        // the login screen.
        signIn()
        val vm = viewModel(SettingsAndNotificationsScreenViewModel::class.java)
        await("signed in") { vm.uiState.value.isLoggedIn }
        vm.onEvent(SettingsScreenEvent.DeleteAccountClicked)
        // DeleteAccountClicked only opens a confirmation dialog; deletion runs from its positive
        // action.
        vm.uiState.value.dialog!!.onPositive()
        await("removed") { MessageController.messages.value == UiText.Translation(TranslationKey.ACCOUNT_REMOVED_SUCCESS_MESSAGE) }
        assertFalse(container.userSettingsRepository.current().isLoggedIn)
        assertFalse(vm.uiState.value.isLoggedIn)
        // A fresh login with the same credentials failing proves the account was removed on the
        // backend, not only signed out locally.
        assertFalse(runBlocking { container.api.login("demo@example.com", "demo1234").isSuccessful })
    }

    @Test
    fun deleteAccountOfflineDoesNothing() {
        signIn()
        // Clears any earlier message so the null check below reflects only this attempt.
        MessageController.clear()
        val vm = viewModel(SettingsAndNotificationsScreenViewModel::class.java)
        setNetwork(false)
        vm.onEvent(SettingsScreenEvent.DeleteAccountClicked)
        vm.uiState.value.dialog!!.onPositive()
        // Lets pending work run before checking that nothing happened: no message, still signed
        // in, and the backend login still works.
        idle(500)
        assertNull(MessageController.messages.value)
        assertTrue(container.userSettingsRepository.current().isLoggedIn)
        assertTrue(runBlocking { container.api.login("demo@example.com", "demo1234").isSuccessful })
    }

    @Test
    fun logoutFromTheDialogEndsTheSession() {
        signIn()
        val vm = viewModel(SettingsAndNotificationsScreenViewModel::class.java)
        // Logout takes two steps: the click shows a dialog, and choosing the LOGOUT option
        // performs it.
        vm.onEvent(SettingsScreenEvent.LogoutClicked)
        assertTrue(vm.uiState.value.showLogoutDialog)
        vm.onEvent(SettingsScreenEvent.OptionSelected(SettingsOption.LOGOUT))
        await("signed out") { !container.userSettingsRepository.current().isLoggedIn }
        assertFalse(vm.uiState.value.showLogoutDialog)
        // The chosen option is also persisted in app settings.
        assertEquals(SettingsOption.LOGOUT, container.appSettingsRepository.current().selectedOption)
    }

    @Test
    fun termsAndPrivacyShowTheBackendsTextAndReloadWhenBackOnline() {
        // The port is kept so the restarted backend listens at the same address the app already
        // uses.
        val port = server.port()
        server.stop()
        setNetwork(false)
        val terms = viewModel(TermsAndConditionsViewModel::class.java)
        val privacy = viewModel(PrivacyPolicyViewModel::class.java)
        // With the backend down and no network, both loads must finish, leaving empty terms text
        // and no privacy content.
        await("failed") { !terms.state.value.isLoading && !privacy.state.value.isLoading }
        assertEquals("", terms.state.value.text)
        assertNull(privacy.state.value.content)
        server = BackendServer.start(port)
        // Restoring the network must make both view models reload without any new event.
        setNetwork(true)
        await("reloaded") { terms.state.value.text.isNotBlank() && privacy.state.value.content != null }
        assertTrue(terms.state.value.text.startsWith("These terms apply"))
        // terms holds the title and text holds the body.
        assertEquals("Terms and conditions", terms.state.value.terms)
        assertTrue(privacy.state.value.content!!.text.startsWith("We store your e-mail address"))
    }

    /**
     * runBlocking makes both settings writes complete before the test goes on; body()!! fails the
     * test if the login returns no session.
     */
    private fun signIn() = runBlocking {
        val session = container.api.login("demo@example.com", "demo1234").body()!!
        container.userSettingsRepository.update { copy(token = session.token) }
        container.appSettingsRepository.update { copy(isUserLoggedIn = true) }
    }
}
