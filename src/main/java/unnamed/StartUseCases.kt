/*
 * Backend calls and device lookups for start-up, choosing a city, settings and messages. Most
 * backend calls go through attempt, which logs and swallows ordinary exceptions but lets coroutine
 * cancellation through, so callers get null, an empty list, false or a fallback instead of an
 * exception. City auto-detection reads the device's last position, asks the backend for the
 * nearest city and reports through a callback on the main thread. Some results fall back to older
 * or local data: promoted categories to the last loaded list, and the share text to the app link
 * in the settings.
 */
package unnamed

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationServices
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull
import nl.brabetor.app.core.data.network.BrabetorApi
import nl.brabetor.app.core.data.network.PromotionDto

/** Runs one backend call; null when it fails (the failure is logged). */
suspend fun <T> attempt(what: String, block: suspend () -> T): T? = try {
    // Runs the call in the caller's own coroutine context.
    block()
} catch (e: CancellationException) {
    // Cancellation must propagate so the surrounding coroutine stops; swallowing it would turn a
    // cancel into a null result.
    throw e
} catch (e: Exception) {
    // Only Exception is caught, so Errors still propagate.
    Logger.error(e, "$what failed")
    null
}

class GetPopularCitiesUseCase(private val api: BrabetorApi) {
    /**
     * A failure gives an empty list.
     */
    suspend operator fun invoke(): List<City> = attempt("Popular cities") { api.getCities(popular = true) }?.map { it.toCity() }.orEmpty()
}

class SearchCitiesUseCase(private val api: BrabetorApi) {
    suspend fun search(query: String): List<City>? = invoke(query)
    /**
     * The query is trimmed. Null on failure, so callers can tell a failed search from an empty
     * result.
     */
    suspend operator fun invoke(query: String): List<City>? = attempt("City search") { api.getCities(query = query.trim()) }?.map { it.toCity() }
}

class GetDefaultCityUseCase(private val api: BrabetorApi) {
    suspend fun execute(): DefaultCity? = attempt("Default city") { api.getDefaultCity() }?.toCity()
}

/** Keeps the chosen city (and with it the region) in the app settings. */
class SaveCityUseCase(private val appSettingsRepository: AppSettingsRepository) {
    suspend fun save(city: City) = invoke(city)
    suspend operator fun invoke(city: City) {
        appSettingsRepository.update { copy(cityState = city) }
    }
}

/** The city nearest to the device's position: Play services' last location, else the platform's last known one. */
class GetAutoDetectedCityUseCase(private val api: BrabetorApi) {
    /**
     * Main.immediate makes onResult run on the main thread. SupervisorJob keeps one failed
     * detection from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun detect(activity: Activity, onResult: (City?) -> Unit) {
        // Only the application context is kept by the coroutine, not the activity.
        val context = activity.applicationContext
        scope.launch {
            val position = devicePosition(context)
            // With no position the backend is not asked, and a failed lookup also gives null.
            val city = position?.let { attempt("Nearest city") { api.getNearestCity(it.latitude, it.longitude) } }
            // Null when there is no permission, no position, or the lookup failed.
            onResult(city?.toCity()?.copy(selectionType = SelectedType.SELECTED_TYPE_AUTOMATIC))
        }
    }

    @SuppressLint("MissingPermission")
    private suspend fun devicePosition(context: Context): Location? {
        // Either coarse or fine location permission is enough.
        val granted = listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return null
        val playServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        // Reads Play services' last location, waiting at most 5 seconds. A timeout or failure
        // gives null and falls through to the platform.
        val fused = if (!playServices) null else attempt("Play services location") {
            withTimeoutOrNull(5.seconds) { LocationServices.getFusedLocationProviderClient(context).lastLocation.await() }
        }
        if (fused != null) return fused
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        // Reads each enabled provider's last fix, skipping any provider that throws, and picks the
        // most recent fix by time. With no fixes the result is null.
        return manager.getProviders(true).mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
    }
}

class GetLastUpdatedTextUseCase(private val appSettingsRepository: AppSettingsRepository) {
    suspend operator fun invoke(): String {
        val updatedAt = appSettingsRepository.getSettings().updatedAt
        // EPOCH means the data was never updated, so nothing is shown.
        if (updatedAt == Instant.EPOCH) return ""
        // Formats day-month-year with 24-hour time in the device's time zone.
        return "Last updated: " + DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm").withZone(ZoneId.systemDefault()).format(updatedAt)
    }
}

/** Loads the experiments the backend assigns and keeps them in the experiment table. */
class InitExperimentsUseCase(private val api: BrabetorApi, private val database: () -> androidx.room.RoomDatabase) {
    suspend fun initialize() {
        // On failure the experiment table is left as it was.
        val experiments = attempt("Experiments") { api.getExperiments() } ?: return
        val db = database().openHelper.writableDatabase
        // The delete and the inserts share one transaction. endTransaction without
        // setTransactionSuccessful rolls back, so an exception midway keeps the old experiments.
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM experiment")
            experiments.forEach {
                db.execSQL(
                    "INSERT OR REPLACE INTO experiment (id, name, variant, variant_name) VALUES (?, ?, ?, ?)",
                    arrayOf(it.identifier, it.name, it.variant, it.variantName),
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}

class GetDefaultAppSettingsUseCase(private val appSettingsRepository: AppSettingsRepository) {
    suspend operator fun invoke(): Boolean = appSettingsRepository.refresh()
}

class FetchAndCacheFavoriteStoresUseCase(private val fetch: suspend () -> Unit) {
    /**
     * Gives null on failure and Unit otherwise.
     */
    suspend operator fun invoke() = attempt("Favourite stores") { fetch() }
}

class FetchAndCacheFavoriteTopicsUseCase(private val fetch: suspend () -> Unit) {
    suspend operator fun invoke() = attempt("Favourite topics") { fetch() }
}

/** The promoted categories; the last loaded list when the backend cannot be reached. */
class GetPromotedCategoriesUseCase(private val api: BrabetorApi) {
    @Volatile
    private var cached: List<CategoryArgs> = emptyList()

    suspend operator fun invoke(): List<CategoryArgs> {
        // Only a successful call replaces the cache, and a null name becomes an empty string.
        attempt("Promoted categories") { api.getCategories(promoted = true, withFlyers = false) }?.let { list ->
            cached = list.map { CategoryArgs(it.id, it.name.orEmpty()) }
        }
        return cached
    }
}

/**
 * How long each kind of promotion stays on screen.
 */
enum class PromotionType(val displayDuration: Duration) { AD(5.seconds), APP_PROMOTION(3.seconds) }

data class PromotionLink(val type: LinkType, val url: String, val target: Link)

data class Promotion(val id: Int, val title: String, val type: PromotionType, val url: String, val link: PromotionLink) {
    val target: Link get() = link.target
}

class GetPromotionUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(): Promotion? {
        val response = attempt("Promotion") { api.getPromotion() } ?: return null
        // Null when the call fails or the response has no body.
        return response.body()?.toPromotion()
    }

    private fun PromotionDto.toPromotion(): Promotion {
        val type = LinkType.fromValue(link.type)
        // A missing page becomes 0.
        val target = Link(type, link.id, link.page ?: 0, link.url)
        return Promotion(
            id, title,
            if (this.type.equals("ad", true)) PromotionType.AD else PromotionType.APP_PROMOTION,
            url, PromotionLink(type, link.url.orEmpty(), target),
        )
    }
}

/** Sends the device's push token to the backend (once per token); false when there is none yet or the backend cannot be reached. */
class RegisterPushNotificationTokenUseCase(private val helper: FirebaseMessagingHelper) {
    suspend operator fun invoke(): Boolean = helper.registerToken()
}

class PutNotificationSettingsUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(enabled: Boolean): Boolean =
        attempt("Notification setting") { api.putNotificationSettings(enabled) }?.isSuccessful == true
}

/** The notification was shown. */
class TrackNotificationImpressionUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(type: String, id: String): Boolean =
        attempt("Notification impression") { api.trackNotificationImpression(id, type) }?.isSuccessful == true
}

/** Removes the signed-in user's account on the backend. */
class RemoveAccountUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(): Boolean = attempt("Remove account") { api.removeAccount() }?.isSuccessful == true
}

class GetTermsAndConditionsUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(): TermsAndConditions? = attempt("Terms") { api.getTermsAndConditions() }
        ?.takeIf { it.text.isNotBlank() }?.let { TermsAndConditions(it.text, it.title.orEmpty()) }
}

class GetWelcomeMessageUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(fullName: String, isLoggedIn: Boolean): String =
        attempt("Welcome message") { api.getWelcomeMessage(if (isLoggedIn) fullName else null) }?.text
            ?: if (isLoggedIn) "Welcome back${if (fullName.isBlank()) "" else ", $fullName"}!" else "Welcome!"
}

class GetShareAppTextUseCase(private val api: BrabetorApi, private val appSettingsRepository: AppSettingsRepository) {
    /**
     * Falls back to androidLink from the app settings.
     */
    suspend operator fun invoke(): String = attempt("Share text") { api.getShareAppText() }?.text
        ?: appSettingsRepository.getSettings().androidLink
}

class GetAppVersionStringUseCase(private val context: Context) {
    operator fun invoke(): String {
        // Flags of 0 request only the basic package info.
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // versionCode is deprecated API, hence the suppression. A missing versionName shows as
        // "?", giving "Version ? (code)".
        @Suppress("DEPRECATION")
        return "Version ${info.versionName ?: "?"} (${info.versionCode})"
    }
}
