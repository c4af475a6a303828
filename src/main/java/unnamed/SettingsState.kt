/*
 * Holds the state and event types of the settings and "more" screens, plus a process-wide holder
 * for one pending user message. Screens post the sealed events and render the state classes.
 * MessageController keeps only the latest message until it is cleared.
 */
package unnamed

import android.app.Activity

/** The choice made in the log-out dialog. */
enum class SettingsOption { LOGOUT, CANCEL }

/**
 * Every flag starts false and no dialog shows until real settings are applied.
 */
data class SettingsScreenState(
    val isLoggedIn: Boolean = false,
    val isAnalyticsConsentEnabled: Boolean = false,
    val isConsentSettingsAvailable: Boolean = false,
    val isNotificationsEnabled: Boolean = false,
    val showLogoutDialog: Boolean = false,
    val dialog: DialogState? = null,
)

sealed interface SettingsScreenEvent {
    data object DeleteAccountClicked : SettingsScreenEvent
    data object DialogDismissed : SettingsScreenEvent
    data object LogoutClicked : SettingsScreenEvent
    data object LogoutDialogDismissed : SettingsScreenEvent
    /**
     * The activity may be null here, unlike the toggle and consent events, which require one.
     */
    data class Resumed(val activity: Activity?) : SettingsScreenEvent
    data class OptionSelected(val option: SettingsOption) : SettingsScreenEvent
    data class NotificationToggleChanged(val isChecked: Boolean, val activity: Activity) : SettingsScreenEvent
    data class ConsentSettingsClicked(val activity: Activity) : SettingsScreenEvent
}

sealed interface MoreEvent {
    data object OpenMore : MoreEvent
    data object AllCategories : MoreEvent
    data object NewestFlyers : MoreEvent
    data object TrendingOffers : MoreEvent
    data object Privacy : MoreEvent
    data object Profile : MoreEvent
    data object PromotedCategory : MoreEvent
    data object Settings : MoreEvent
    data object Stores : MoreEvent
    data object TermsAndConditions : MoreEvent
    data object HeaderLogin : MoreEvent
    data object Login : MoreEvent
    data class ShareApp(val activity: Activity) : MoreEvent
    data class OpenPlayStore(val activity: Activity) : MoreEvent
}

/**
 * Strings start blank and the category list starts empty until they are loaded.
 */
data class MoreState(
    val loggedIn: Boolean = false,
    val count: Int = 0,
    val profile: String = "",
    val welcomeMessage: String = "",
    val promotedCategories: List<CategoryArgs> = emptyList(),
    val appVersion: String = "",
)

/** Short messages for the user (the screen shows them as a snackbar). */
object MessageController {
    /**
     * Holds at most one message, so a new one replaces a message that has not been shown yet.
     */
    private val _messages = kotlinx.coroutines.flow.MutableStateFlow<UiText?>(null)
    /**
     * Being a StateFlow, it skips a value equal to the current one.
     */
    val messages: kotlinx.coroutines.flow.StateFlow<UiText?> = _messages

    fun showMessage(message: UiText) {
        _messages.value = message
    }

    /**
     * One fixed English text serves for any failure.
     */
    fun showErrorMessage() = showMessage(UiText.Plain("Something went wrong. Please try again."))

    /**
     * Call this after the message is shown; otherwise a later message equal to it would not be
     * emitted.
     */
    fun clear() {
        _messages.value = null
    }
}
