package unnamed

/** Keys of the backend's translations (the three names are one set of keys). */
enum class TranslationKey {
    ACCOUNT_REMOVED_SUCCESS_MESSAGE, ACCOUNT_UPDATE_SUCCESS_MESSAGE, AUTOMATIC_LOCATION_NOT_DETECTED,
    AUTO_DETECT_FAILED_TITLE, CANCEL, COMPLETE_PROFILE_HERE, CONFIRM_LOGOUT, CREATING_FAVORITES, DATE_OF_BIRTH,
    DELETE, DELETE_ACCOUNT_MESSAGE, DELETE_ACCOUNT_TITLE, FACEBOOK_LOGIN_ERROR_MESSAGE, FIRST_NAME_REQUIRED,
    FOLLOWING_PRODUCT_KEYWORDS_AND_PRODUCTS, FORGET, GENERIC_ERROR, GOOGLE_LOGIN_ERROR_MESSAGE, HOTSPOTS, INVALID_EMAIL_OR_PASSWORD,
    INVALID_ENTRY, LINK_TO_FLYER, LOGGED_IN_SUCCESSFULLY, LOGIN, LOGIN_EMAIL_USED, LOGIN_EMAIL_USED_TEXT,
    LOGIN_FAILED_TITLE, LOGIN_USER_NOT_FOUND_MESSAGE, LOGOUT, NEXT_FLYER, PUSH_NOTIFICATION_GRANT_PERMISSION_MESSAGE,
    PUSH_NOTIFICATION_PERMISSION, REGISTERED_SUCCESSFULLY, SAVE, SAVE_CHANGES_ALERT_TITLE, TOOLTIP_ADD_FAVORITE,
    TOOLTIP_HOTSPOT, TOOLTIP_NEXT_FLYER;

    val key: String get() = name
}

typealias TextKey = TranslationKey
typealias StringKey = TranslationKey

/** Resolves translation keys with the texts last loaded from the backend (GetTranslationsUseCase). */
object Translator {
    @Volatile
    var texts: Map<String, String> = emptyMap()

    fun translate(key: TranslationKey, vararg args: Any?): String = translate(key.name, *args)

    fun translate(key: String, vararg args: Any?): String {
        val text = texts[key] ?: return key.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
        return if (args.isEmpty()) text else runCatching { text.format(*args) }.getOrDefault(text)
    }
}

/** A text for the UI: a translation key (with format arguments) or plain text. */
sealed class UiText {
    abstract fun asString(): String

    open class Key(val key: TranslationKey, vararg val args: Any?) : UiText() {
        override fun asString() = Translator.translate(key, *args)
        override fun equals(other: Any?) = other is Key && other.key == key && other.args.contentEquals(args)
        override fun hashCode() = key.hashCode()
        override fun toString() = asString()
    }

    class Localized(key: TranslationKey, vararg args: Any?) : Key(key, *args)
    class Translation(key: TranslationKey, vararg args: Any?) : Key(key, *args)
    class Resource(key: TranslationKey, vararg args: Any?) : Key(key, *args)
    class Translated(key: TranslationKey, vararg args: Any?) : Key(key, *args)
    class FromKey(key: TranslationKey, vararg args: Any?) : Key(key, *args)

    data class Plain(val text: String) : UiText() {
        override fun asString() = text
        override fun toString() = text
    }
}

/** A dialog for the UI; every screen sets the fields it uses. */
data class DialogState(
    val title: UiText? = null,
    val message: UiText? = null,
    val positiveButton: UiText? = null,
    val negativeButton: UiText? = null,
    val confirmText: UiText? = null,
    val dismissText: UiText? = null,
    val onPositive: () -> Unit = {},
    val onNegative: () -> Unit = {},
    val onConfirm: () -> Unit = {},
    val onDismiss: () -> Unit = {},
)

/** One-off events a ViewModel sends to its screen. */
sealed class UiEvent {
    data class Navigate(val destination: Any) : UiEvent()
    data object NavigateBack : UiEvent()
}

/** Screen state shared by the main screen (badges) and onboarding. */
data class UiState(
    val pageIndex: Int = 0,
    val isLoading: Boolean = false,
    val itemCount: Int = 0,
    val showLocationRationale: Boolean = false,
    val showPermissionDenied: Boolean = false,
    val showSettingsPrompt: Boolean = false,
    val showNoConnection: Boolean = false,
    val dialog: DialogState? = null,
)
