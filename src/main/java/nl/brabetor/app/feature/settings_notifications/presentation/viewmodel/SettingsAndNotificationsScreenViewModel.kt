/*
 * Runs the settings screen: it mirrors stored app settings into one state flow and turns screen
 * events into dialog changes, repository writes and use-case calls. Notification status is worked
 * out again on each check as the platform result ANDed with the stored push preference, then
 * written to state and passed to the put use case. Dialogs share a single slot in state, and each
 * button clears it before acting. A bare refresh signal goes out through a shared flow, and
 * deletion and logout report their outcome through MessageController.
 */
package nl.brabetor.app.feature.settings_notifications.presentation.viewmodel

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import unnamed.AppSettingsRepository
import unnamed.BuildVersion
import nl.brabetor.app.core.network.ConnectionManager
import unnamed.ConsentManager
import unnamed.DialogState
import unnamed.LogoutUserUseCase
import unnamed.MessageController
import unnamed.NotificationHelper
import unnamed.NotificationPermissionHelper
import unnamed.NotificationUtils
import unnamed.PageType
import unnamed.PageViewTracker
import unnamed.PutNotificationSettingsUseCase
import unnamed.RemoveAccountUseCase
import unnamed.SettingsOption
import unnamed.SettingsScreenEvent
import unnamed.SettingsScreenState
import unnamed.TrackPageViewUseCase
import unnamed.TranslationKey
import unnamed.UiText

class SettingsAndNotificationsScreenViewModel(
    private val connectionManager: ConnectionManager,
    private val appSettingsRepository: AppSettingsRepository,
    private val removeAccountUseCase: RemoveAccountUseCase,
    private val logoutUserUseCase: LogoutUserUseCase,
    private val putNotificationSettingsUseCase: PutNotificationSettingsUseCase,
    private val notificationPermissionHelper: NotificationPermissionHelper,
    private val consentManager: ConsentManager,
    private val trackPageViewUseCase: TrackPageViewUseCase,
) : ViewModel() {

    // UI State
    private val _uiState = MutableStateFlow(SettingsScreenState())
    /**
     * Read-only view of the state. Every write goes through update, so coroutines that change
     * different fields at the same time do not overwrite each other's copies.
     */
    val uiState: StateFlow<SettingsScreenState> = _uiState.asStateFlow()

    // One-time events emitted to the screen
    private val _eventChannel = MutableSharedFlow<Unit>()
    /**
     * No replay and no buffer: emit waits until current collectors receive the signal, and if
     * nothing is collecting, the signal is dropped.
     */
    val events: SharedFlow<Unit> = _eventChannel.asSharedFlow()

    init {
        viewModelScope.launch {
            // Runs for the lifetime of viewModelScope and copies only login and analytics consent.
            // Notification status is never taken from this stream.
            appSettingsRepository.observeSettings().collectLatest { settings ->
                _uiState.update {
                    it.copy(
                        isLoggedIn = settings.isLoggedIn,
                        isAnalyticsConsentEnabled = settings.isAnalyticsConsentEnabled
                    )
                }
            }
        }

        // Read once, at construction. It is not refreshed later.
        _uiState.update { it.copy(isConsentSettingsAvailable = consentManager.isConsentSettingsAvailable()) }
    }

    // ========== Event Handling ==========

    fun onEvent(event: SettingsScreenEvent) {
        // Events that carry an activity pass it on, because the permission checks and the system
        // screens need it.
        when (event) {
            SettingsScreenEvent.DeleteAccountClicked -> showDeleteAccountDialog()
            SettingsScreenEvent.DialogDismissed -> dismissDialog()
            SettingsScreenEvent.LogoutClicked -> showLogoutDialog()
            SettingsScreenEvent.LogoutDialogDismissed -> hideLogoutDialog()
            is SettingsScreenEvent.Resumed -> onActivityResumed(event.activity)
            is SettingsScreenEvent.OptionSelected -> updateSettings(event.option)
            is SettingsScreenEvent.NotificationToggleChanged -> handleNotificationToggle(event.isChecked, event.activity)
            is SettingsScreenEvent.ConsentSettingsClicked -> showConsentDialog(event.activity)
        }
    }

    // ========== User Events ==========

    fun onNotificationToggleChanged(context: Context, enabled: Boolean) {
        // Turning on goes through the permission and channel check, which may open a dialog.
        // Turning off skips the checks. Unlike handleNotificationToggle, this path does not store
        // the push preference.
        if (enabled) {
            checkNotificationPermission(context)
        } else {
            setNotificationsEnabled(false)
        }
    }

    // ========== Private Methods ==========

    private fun handleNotificationToggle(isChecked: Boolean, activity: Activity) {
        viewModelScope.launch {
            // Awaited before anything else so that setNotificationsEnabled, which ANDs with the
            // stored preference, reads the new value. Without it, switching on while the stored
            // value is false would still give false.
            persistNotificationPreference(isChecked)

            if (!isChecked) {
                notificationPermissionHelper.onNotificationsDisabled()
                setNotificationsEnabled(false)
                return@launch
            }

            // The POST_NOTIFICATIONS runtime permission exists only from Android 13. Older
            // versions count as granted, and the system-level checks in
            // checkNotificationPermission decide.
            val isPermissionGranted = if (BuildVersion.isAtLeastTiramisu()) {
                activity.checkSelfPermission(
                    "android.permission.POST_NOTIFICATIONS"
                ) == PackageManager.PERMISSION_GRANTED
            } else {
                true
            }

            when {
                isPermissionGranted -> checkNotificationPermission(activity)

                // When the system would show a rationale, no dialog opens here. Only the refresh
                // signal is emitted.
                activity.shouldShowRequestPermissionRationale(
                    "android.permission.POST_NOTIFICATIONS"
                ) -> requestRefresh()

                else -> {
                    // Read fresh, after the preference write above, rather than taken from
                    // uiState.
                    val settings = appSettingsRepository.getSettings()
                    // Only the first denied request clears the flag and refreshes. Later ones fall
                    // through to the settings dialogs. clearFirstPermissionRequest launches its own coroutine,
                    // so the flag write is not awaited before the refresh event.
                    if (settings.isFirstPermissionRequest) {
                        clearFirstPermissionRequest()
                        requestRefresh()
                    } else {
                        checkNotificationPermission(activity)
                    }
                }
            }
        }
    }

    private fun checkNotificationPermission(context: Context) {
        // Permission is tested before the channel. If both are off, only the dialog that opens
        // notification settings is shown, and the result is false.
        val hasPermission = NotificationUtils.areNotificationsEnabled(context)
        val channelEnabled = NotificationUtils.isNotificationChannelEnabled(context)

        val result = when {
            !hasPermission -> {
                showPermissionDialog { requestNotificationPermission(context) }
                false
            }

            !channelEnabled -> {
                showPermissionDialog { openNotificationChannelSettings(context) }
                false
            }

            else -> true
        }

        // False whenever a dialog was opened. The real status is picked up again later, for
        // example on resume through updateFromActivity.
        setNotificationsEnabled(result)
    }

    private fun onActivityResumed(activity: Activity?) {
        // A null activity skips the notification refresh, but the page view is still tracked.
        activity?.let { updateFromActivity(it) }
        viewModelScope.launch { trackScreenView() }
    }

    private fun requestNotificationPermission(context: Context) {
        // Opens the notification settings screen through NotificationUtils rather than showing a
        // runtime permission prompt.
        NotificationUtils.openNotificationSettings(context)
    }

    private fun openNotificationChannelSettings(context: Context) {
        NotificationUtils.openChannelSettings(context, NotificationHelper.CHANNEL_ID)
    }

    private fun deleteAccount() {
        // Returns without any message. The confirmation dialog has already been closed by
        // confirmDeleteAccount.
        if (connectionManager.isOffline()) return

        viewModelScope.launch {
            // Logout waits for the removal, which still needs the session, and runs only when the
            // removal succeeded.
            val removeAccountResult = async { removeAccountUseCase() }
            // Both start at once, but && makes the logout coroutine wait for the removal and skip
            // logoutUserUseCase when the removal returned false.
            val logoutResult = async { removeAccountResult.await() && logoutUserUseCase() }

            when {
                // Outcomes: removal false gives the error. Removal true with logout false also
                // gives the error, although the account is gone. Only both true shows the success
                // message.
                removeAccountResult.await() -> {
                    if (logoutResult.await()) {
                        MessageController.showMessage(
                            message = UiText.Translation(TranslationKey.ACCOUNT_REMOVED_SUCCESS_MESSAGE)
                        )
                    } else {
                        MessageController.showErrorMessage()
                    }
                }

                else -> MessageController.showErrorMessage()
            }
        }
    }

    private fun showLogoutDialog() {
        _uiState.update { it.copy(showLogoutDialog = true) }
    }

    private fun hideLogoutDialog() {
        _uiState.update { it.copy(showLogoutDialog = false) }
    }

    private fun showDeleteAccountDialog() {
        // The positive button ("Delete") runs the deletion. "Cancel" and dismissal only close the
        // dialog.
        showDialog(
            DialogState(
                title = UiText.Translation(TranslationKey.DELETE_ACCOUNT_TITLE),
                message = UiText.Translation(TranslationKey.DELETE_ACCOUNT_MESSAGE),
                positiveButton = UiText.Translation(TranslationKey.DELETE),
                negativeButton = UiText.Translation(TranslationKey.CANCEL),
                onPositive = { confirmDeleteAccount() },
                onNegative = { dismissDialog() },
                onDismiss = { dismissDialog() }
            )
        )
    }

    private fun confirmDeleteAccount() {
        // Closed first, so the dialog disappears even when deleteAccount returns early because the
        // device is offline.
        dismissDialog()
        deleteAccount()
    }

    private fun showDialog(dialog: DialogState) {
        // Replaces any dialog that is already open. Only one is held at a time.
        _uiState.update { state -> state.copy(dialog = dialog) }
    }

    private fun dismissDialog() {
        _uiState.update { it.copy(dialog = null) }
    }

    private fun showPermissionDialog(action: () -> Unit) {
        // There is no positive label: the positive button runs the action, "Cancel" only closes the dialog.
        showDialog(
            DialogState(
                title = UiText.Translation(TranslationKey.PUSH_NOTIFICATION_PERMISSION),
                message = UiText.Translation(TranslationKey.PUSH_NOTIFICATION_GRANT_PERMISSION_MESSAGE),
                negativeButton = UiText.Translation(TranslationKey.CANCEL),
                onPositive = { confirmPermissionRequest(action) },
                onNegative = { dismissDialog() },
                onDismiss = { dismissDialog() }
            )
        )
    }

    /**
     * The dialog closes before the action opens a system settings screen.
     */
    private fun confirmPermissionRequest(action: () -> Unit) {
        dismissDialog()
        action()
    }

    private fun updateSettings(action: SettingsOption) {
        // Choosing an option also closes the logout dialog; choosing to log out logs out.
        hideLogoutDialog()
        viewModelScope.launch {
            appSettingsRepository.update { settings ->
                settings.copy(selectedOption = action)
            }
            // Runs after the option write has finished. Other options are only stored; a false
            // logout result shows the generic error.
            if (action == SettingsOption.LOGOUT && !logoutUserUseCase()) MessageController.showErrorMessage()
        }
    }

    private fun showConsentDialog(activity: Activity) {
        consentManager.showConsentSettings(activity)
    }

    private fun clearFirstPermissionRequest() {
        // Fire-and-forget. Callers go on without waiting for the write.
        viewModelScope.launch {
            appSettingsRepository.update { settings ->
                settings.copy(isFirstPermissionRequest = false)
            }
        }
    }

    private suspend fun persistNotificationPreference(enabled: Boolean) {
        appSettingsRepository.update { it.copy(isReceivePushNotifications = enabled) }
    }

    // Event emission helpers
    private fun requestRefresh() {
        // Launched because emit suspends until collectors take the signal. This way non-suspending
        // callers can send it.
        viewModelScope.launch { _eventChannel.emit(Unit) }
    }

    private fun setNotificationsEnabled(enabled: Boolean) {
        viewModelScope.launch {
            val settings = appSettingsRepository.getSettings()
            // Example: the platform allows notifications (true), but the user switched them off
            // (stored false), so state and server both get false.
            val result = enabled && settings.isReceivePushNotifications
            _uiState.update { it.copy(isNotificationsEnabled = result) }
            // Called on every check, even when the value has not changed.
            putNotificationSettingsUseCase(result)
        }
    }

    /**
     * Public, and also called on resume. It only reflects the current platform status ANDed with
     * the preference, and never opens a dialog.
     */
    fun updateFromActivity(activity: Activity) {
        setNotificationsEnabled(NotificationUtils.canPostNotifications(activity))
    }

    private suspend fun trackScreenView() {
        val page = PageType.SETTINGS
        // PageViewTracker decides whether this page still needs tracking. The mark is set only
        // after the use case returns, so if it throws, the page stays unmarked and is tracked
        // again on a later resume.
        if (!PageViewTracker.shouldTrack(page)) return
        trackPageView(page)
        markPageTracked(page)
    }

    private fun markPageTracked(page: PageType) {
        PageViewTracker.markTracked(page)
    }

    private suspend fun trackPageView(event: PageType) {
        trackPageViewUseCase(event)
    }
}
