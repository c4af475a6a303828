package unnamed

import android.content.Context
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import nl.brabetor.app.core.data.settings.SettingsStore

/** The app's settings on this device (flags, tooltips, the user's city, links from the backend). */
data class AppSettings(
    val installId: String = "",
    val installDate: Instant = Instant.now(),
    val updatedAt: Instant = Instant.EPOCH,
    /** The user's city (the legacy app's DefaultCity); null until one is chosen. */
    val cityState: City? = null,
    val selectedOption: SettingsOption? = null,
    val androidLink: String = "",
    val iosLink: String = "",
    val latestVersion: String = "",
    val minimumVersion: String = "",
    val lastUpdated: String = "",
    val isMigrated: Boolean = false,
    val isUserLoggedIn: Boolean = false,
    val showOnboarding: Boolean = true,
    val isReceivePushNotifications: Boolean = true,
    val notificationsEnabled: Boolean = true,
    val isAnalyticsConsentEnabled: Boolean = true,
    val isFirstPermissionRequest: Boolean = true,
    val isPromptCompleted: Boolean = false,
    val lastPromptShownAt: Instant = Instant.EPOCH,
    val welcomeScreenLastShownAt: Instant = Instant.EPOCH,
    val autoDetectEnabled: Boolean = false,
    val showNextFlyerTooltip: Boolean = true,
    val showHotspotsTooltip: Boolean = true,
    val favoritesTooltipShown: Boolean = false,
    val showStoryTutorial: Boolean = true,
    val saveDataCalendar: Instant? = null,
    val appUuid: String = "",
    val isFirstTimeLocationPermission: Boolean = true,
    val shouldAskNotificationPermissionOnce: Boolean = true,
    val guideFavouriteFlyers: Boolean = true,
    val guideCategorynav: Boolean = true,
    val favoriteStoreFlyerEndDateTime: Instant = Instant.EPOCH,
    val guideSwipe: Boolean = true,
    val guideHome: Int = 0,
    val guideCommunity: Boolean = true,
    val tooltipLastLikedFlyer: Instant = Instant.EPOCH,
    val reviewStartDate: Instant = Instant.EPOCH,
    val didShowReviewOnce: Boolean = false,
) {
    data class Region(val code: String = "", val name: String = "")

    @get:JvmName("loggedIn")
    val isLoggedIn: Boolean get() = isUserLoggedIn

    fun isLoggedIn(): Boolean = isUserLoggedIn
    /** What the flyer lists are chosen for (the user's region); lists reload when it changes. */
    val selection: Selection get() = region

    val pushNotificationsEnabled: Boolean get() = isReceivePushNotifications

    /** The region of the user's city: blank until a city is chosen (the splash then opens onboarding). */
    val region: Region get() = Region(cityState?.regionCode.orEmpty(), cityState?.name.orEmpty())
    val city: City get() = cityState ?: City()
    val locationSettings: LocationSettings get() = LocationSettings(city)

    fun profile(): String = if (isUserLoggedIn) "user" else "guest"

    /** True once a city (and with it the region) is chosen. */
    fun isEnabled(): Boolean = region.code.isNotBlank()
}

/**
 * App settings persisted on the device and observed as a Flow; [refresh] loads the backend's
 * settings. Every update takes `{ it.copy(..) }`, `{ s -> s.copy(..) }` or `{ copy(..) }`.
 */
class AppSettingsRepository(
    context: Context,
    private val remote: suspend () -> (AppSettings.(AppSettings) -> AppSettings)? = { null },
) {
    private val store = object : SettingsStore<AppSettings>(context, "app", AppSettings()) {
        // The push flag and the prompt's last showing have two names each; a change through either one changes both.
        // The prompt is completed while a user is signed in: a session stored or ended sets or clears it.
        override fun normalize(old: AppSettings, new: AppSettings) = when {
            new.notificationsEnabled != old.notificationsEnabled -> new.copy(isReceivePushNotifications = new.notificationsEnabled)
            new.isReceivePushNotifications != old.isReceivePushNotifications -> new.copy(notificationsEnabled = new.isReceivePushNotifications)
            else -> new
        }.let { n ->
            when {
                n.welcomeScreenLastShownAt != old.welcomeScreenLastShownAt -> n.copy(lastPromptShownAt = n.welcomeScreenLastShownAt)
                n.lastPromptShownAt != old.lastPromptShownAt -> n.copy(welcomeScreenLastShownAt = n.lastPromptShownAt)
                else -> n
            }
        }.let { n -> if (n.isUserLoggedIn != old.isUserLoggedIn) n.copy(isPromptCompleted = n.isUserLoggedIn) else n }
    }

    val settings: Flow<AppSettings> get() = store.flow

    fun settings(): Flow<AppSettings> = store.flow
    fun appSettings(): Flow<AppSettings> = store.flow
    fun observeSettings(): Flow<AppSettings> = store.flow
    fun observeAppSettings(): Flow<AppSettings> = store.flow
    fun favoritesFilter(): Flow<FavoritesFilter> = store.flow.map { FavoritesFilter(it.region.code) }.distinctUntilChanged()

    suspend fun getSettings(): AppSettings = store.value
    suspend fun getAppSettings(): AppSettings = store.value
    fun current(): AppSettings = store.value

    suspend fun update(transform: AppSettings.(AppSettings) -> AppSettings): AppSettings = store.update { it.transform(it) }
    suspend fun updateSettings(transform: AppSettings.(AppSettings) -> AppSettings): AppSettings = update(transform)
    suspend fun updateAppSettings(transform: suspend AppSettings.(AppSettings) -> AppSettings): AppSettings = store.update { it.transform(it) }

    /** Loads the backend's settings into the stored ones; false when the backend cannot be reached. */
    suspend fun refresh(): Boolean {
        val patch = runCatching { remote() }.onFailure { Logger.error(it, "Settings refresh failed") }.getOrNull() ?: return false
        update(patch)
        return true
    }
}
