/*
 * Moves settings from three legacy SharedPreferences files into the app and user settings
 * repositories once, then deletes those files. migrate is the entry point: it reads the migrated
 * flag, and if the flag is already set it only removes leftover legacy files. Otherwise it ends
 * any logged-in session, then either just sets the flag (no legacy USER_TOKEN) or copies tokens,
 * city, guide flags and cache values before deleting the files. isNewUser is fixed when the helper
 * is built, from the legacy prefs as they were then.
 */
package nl.brabetor.app.core.domain.util

import android.app.Application
import android.content.Context
import androidx.annotation.Keep
import com.google.gson.Gson
import java.io.File
import java.time.Instant
import nl.brabetor.app.core.error.ErrorReporter
import unnamed.AppSettingsRepository
import unnamed.City
import unnamed.DefaultCity
import unnamed.GetDefaultCityUseCase
import unnamed.GetUserProfileUseCase
import unnamed.LatLng
import unnamed.LogoutUserUseCase
import unnamed.SelectedType
import unnamed.UserSettingsRepository
import unnamed.parseInstant
import unnamed.parseReviewInstant

class AppMigrationHelper(
    private val application: Application,
    private val appSettingsRepository: AppSettingsRepository,
    private val userSettingsRepository: UserSettingsRepository,
    private val getDefaultCityUseCase: GetDefaultCityUseCase,
    private val getUserProfileUseCase: GetUserProfileUseCase,
    private val logoutUserUseCase: LogoutUserUseCase
) {

    /**
     * These handles open the legacy files by name; deleteLegacyPrefFiles looks for files with
     * matching names under shared_prefs.
     */
    private val appPrefs = application.getSharedPreferences("xyz.binomial.brabetor", Context.MODE_PRIVATE)
    private val guidesPrefs = application.getSharedPreferences("Guides", Context.MODE_PRIVATE)
    private val cachePrefs = application.getSharedPreferences("Cache", Context.MODE_PRIVATE)

    // Installs without a legacy user token skip the preference migration.
    private val isNewUser = !appPrefs.contains("USER_TOKEN")

    /**
     * Each file is cleared with a synchronous commit before it is deleted, so reads through these
     * handles no longer return the old values once the file is gone.
     */
    private fun deleteLegacyPrefFiles() {
        val dataDir = application.applicationContext.getFilesDir().getParent()?.let { "$it/shared_prefs/" }
        val appPrefsFile = File("${dataDir}xyz.binomial.brabetor.xml")
        val guidesPrefsFile = File("${dataDir}Guides.xml")
        val cachePrefsFile = File("${dataDir}Cache.xml")

        if (appPrefsFile.exists()) {
            appPrefs.edit().clear().commit()
            appPrefsFile.delete()
        }
        if (guidesPrefsFile.exists()) {
            guidesPrefs.edit().clear().commit()
            guidesPrefsFile.delete()
        }
        if (cachePrefsFile.exists()) {
            cachePrefs.edit().clear().commit()
            cachePrefsFile.delete()
        }
    }

    /**
     * Without a legacy CITY_NAME the city comes from the default-city use case. Otherwise a
     * missing SLUG becomes "", a missing RANGE becomes City.DEFAULT_DISTANCE, and a missing
     * LAT_LONG gives a null location.
     */
    private suspend fun readCityState(): DefaultCity? {
        var cityState: DefaultCity? = null
        val cityName = appPrefs.getString("CITY_NAME", null)
        if (cityName == null) {
            cityState = getDefaultCityUseCase.execute()
        } else {
            val province = appPrefs.getString("PROVINCE", null)
            val countryCode = appPrefs.getString("SLUG", "") ?: ""
            val range = appPrefs.getInt("RANGE", City.DEFAULT_DISTANCE)
            val location = readLegacyLocation()
            val selectedType = readSelectedType()

            cityState = DefaultCity(cityName, province, location, countryCode, range, selectedType)
        }
        return cityState
    }

    /**
     * LAT_LONG holds JSON with lat and lon fields, parsed with Gson; a missing field keeps its 0.0
     * default.
     */
    private fun readLegacyLocation(): LatLng? {
        val latLongJson = appPrefs.getString("LAT_LONG", null) ?: return null
        return Gson().fromJson(latLongJson, LegacyCityLocation::class.java)
            .toCityLocation()
    }

    private fun LegacyCityLocation.toCityLocation(): LatLng {
        return LatLng(lat, lon)
    }

    /**
     * -1 marks an absent value; any other long is read as epoch milliseconds, so 0 gives
     * Instant.EPOCH. An out-of-range value is reported and gives null.
     */
    private fun readSaveDataCalendar(): Instant? {
        val saveDataCalendarRaw = cachePrefs.getLong("save_data_calendar", -1L)
        if (saveDataCalendarRaw == -1L) {
            return null
        }
        return try {
            Instant.ofEpochMilli(saveDataCalendarRaw)
        } catch (e: Exception) {
            ErrorReporter.logException(e)
            ErrorReporter.report(e)
            null
        }
    }

    /**
     * A missing key gives the default type. An unknown name makes valueOf throw, which is reported
     * and also gives the default; for example "FOO" migrates as SELECTED_TYPE_DEFAULT.
     */
    private fun readSelectedType(): SelectedType {
        val selectedTypeString = appPrefs.getString("SELECTED_TYPE", null) ?: return SelectedType.SELECTED_TYPE_DEFAULT
        var selectedType: SelectedType? = null
        try {
            selectedType = SelectedType.valueOf(selectedTypeString)
            // Legacy automatic-selection values map to their current equivalents.
            selectedType = when (selectedType) {
                SelectedType.SELECTED_TYPE_AUTOMATISH -> SelectedType.SELECTED_TYPE_AUTOMATIC
                SelectedType.SELECTED_TYPE_AUTOMATISH_OFF -> SelectedType.SELECTED_TYPE_DEFAULT
                else -> selectedType
            }
        } catch (e: Exception) {
            ErrorReporter.logException(e)
            ErrorReporter.report(e)
            selectedType = SelectedType.SELECTED_TYPE_DEFAULT
        }
        return selectedType ?: SelectedType.SELECTED_TYPE_DEFAULT
    }

    /**
     * Acts only when the repository reports a logged-in user: the local session is cleared first,
     * then the logout use case runs.
     */
    private suspend fun checkAndLogout() {
        if (userSettingsRepository.isLoggedIn()) {
            userSettingsRepository.clearSession()
            logoutUserUseCase.execute()
        }
    }

    /**
     * Each guide flag is stored inverted, so a missing legacy key (read as false) migrates as
     * true. USER_IS_GUEST defaults to true, so a missing key migrates as not logged in.
     */
    private suspend fun migrateLegacyPreferences() {
        val userIsGuest = appPrefs.getBoolean("USER_IS_GUEST", true)
        val appUuid = cachePrefs.getString("app_uuid", "") ?: ""
        val guideFavouriteFlyers = !guidesPrefs.getBoolean("gd_story", false)
        val guideCategorynav = !guidesPrefs.getBoolean("gd_hotspot", false)
        val guideSwipe = !guidesPrefs.getBoolean("gd_next_flyer", false)
        val favoriteStoreFlyerEndDateTime = cachePrefs.getString("FAVORITE_STORE_FLYER_END_DATETIME", "").parseInstant()
        val reviewStartDate = cachePrefs.getString("FIRST_APP_OPEN_DATE_FOR_REVIEW", "").parseReviewInstant()
        val didShowReviewOnce = cachePrefs.getBoolean("DID_SHOW_REVIEW_ONCE", false)
        val tooltipLastLikedFlyer = cachePrefs.getString("TOPIC_TOOLTIP_LIKE_DATETIME", "").parseInstant()
        val isFirstTimeLocationPermission = cachePrefs.getBoolean("isFirstTimeLocationPermission", true)
        val shouldAskNotificationPermissionOnce = cachePrefs.getBoolean("SHOULD_ASK_NOTIFICATION_PERMISSION_ONCE", true)
        val guideHome = !guidesPrefs.getBoolean("gd_home_search", false)
        val guideCommunity = !guidesPrefs.getBoolean("gd_my_list_add", false)

        // Missing tokens are stored as empty strings.
        val token = appPrefs.getString("USER_TOKEN", "")
        val refreshToken = appPrefs.getString("USER_REFRESH_TOKEN", "")

        userSettingsRepository.updateSettings {
            copy(
                token = token ?: "",
                refreshToken = refreshToken ?: ""
            )
        }

        // readCityState and readSaveDataCalendar run inside the update lambda. Null instants
        // become Instant.EPOCH, and guideHome becomes 0 when the inverted gd_home_search flag is
        // true and 3 otherwise.
        appSettingsRepository.updateAppSettings {
            copy(
                isMigrated = true,
                isUserLoggedIn = !userIsGuest,
                cityState = readCityState(),
                saveDataCalendar = readSaveDataCalendar(),
                appUuid = appUuid,
                isFirstTimeLocationPermission = isFirstTimeLocationPermission,
                shouldAskNotificationPermissionOnce = shouldAskNotificationPermissionOnce,
                guideFavouriteFlyers = guideFavouriteFlyers,
                guideCategorynav = guideCategorynav,
                favoriteStoreFlyerEndDateTime = favoriteStoreFlyerEndDateTime ?: Instant.EPOCH,
                guideSwipe = guideSwipe,
                guideHome = if (guideHome) 0 else 3,
                guideCommunity = guideCommunity,
                tooltipLastLikedFlyer = tooltipLastLikedFlyer ?: Instant.EPOCH,
                reviewStartDate = reviewStartDate ?: Instant.EPOCH,
                didShowReviewOnce = didShowReviewOnce
            )
        }

        // isMigrated is already true at this point, so if deletion is not reached, the next
        // migrate call still removes the files through its already-migrated branch.
        deleteLegacyPrefFiles()

        // Only a non-guest user has a profile fetched after migration.
        if (!userIsGuest) {
            getUserProfileUseCase.execute()
        }
    }

    /**
     * Only the flag is set; every other app setting keeps its current value.
     */
    private suspend fun resetAppSettings() {
        appSettingsRepository.updateAppSettings {
            copy(
                isMigrated = true
            )
        }
    }

    suspend fun migrate() {
        val appSettings = appSettingsRepository.getAppSettings()

        val isMigrated = appSettings.isMigrated

        // Already-migrated installs still delete any legacy files that remain.
        if (isMigrated) {
            deleteLegacyPrefFiles()
            return
        }
        // A session from before the migration is ended; a migrated install keeps its session.
        checkAndLogout()

        // isNewUser reflects whether USER_TOKEN existed when the helper was constructed.
        if (isNewUser) {
            resetAppSettings()
        } else {
            migrateLegacyPreferences()
        }
    }

    @Keep
    private data class LegacyCityLocation(
        val lat: Double = 0.0,
        val lon: Double = 0.0
    )
}
