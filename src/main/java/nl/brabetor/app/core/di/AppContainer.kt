/*
 * Builds the app's object graph by hand. Core services are lazy properties created on first use.
 * The area modules (main, start, catalog, browse) receive the container and reach back into it,
 * and ViewModel creation asks each module in turn. Laziness lets the graph contain cycles: the
 * HTTP client reads the session from userSettingsRepository, and syncTasks reach into browse. init
 * only installs lambdas, so the objects they use are resolved when Analytics calls them. inject
 * fills the fields of Android-created objects that cannot take constructor arguments.
 */
package nl.brabetor.app.core.di

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import androidx.room.Room
import nl.brabetor.app.BrabetorApplication
import nl.brabetor.app.core.presentation.MainActivity
import nl.brabetor.app.core.analytics.Analytics
import nl.brabetor.app.core.data.database.BrabetorDatabase
import nl.brabetor.app.core.data.network.BrabetorApi
import nl.brabetor.app.core.data.network.backendApi
import nl.brabetor.app.core.data.network.backendBaseUrl
import nl.brabetor.app.core.data.network.backendHttpClient
import okhttp3.OkHttpClient
import unnamed.AppSettings
import unnamed.FirebaseMessagingHelper
import unnamed.GetTranslationsUseCase
import unnamed.SyncManager
import nl.brabetor.app.core.data.network.model.response.FeedItemDto
import unnamed.AppSettingsRepository
import nl.brabetor.app.core.network.ConnectionManager
import unnamed.TrackButtonClickUseCase
import unnamed.TrackImpressionUseCase
import unnamed.TrackPageViewUseCase
import unnamed.UserSettingsRepository

/**
 * The app's one object graph, created once by BaseApplication: it builds the repositories, use
 * cases and services once; each area's module builds that area's objects and ViewModels.
 */
class AppContainer(val app: Application) {

    // region core

    val gson: Gson by lazy { GsonBuilder().registerTypeAdapter(FeedItemDto::class.java, FeedItemDto.Deserializer()).create() }

    val baseUrl: String by lazy { backendBaseUrl(app) }

    /**
     * The token lambda runs on each request, so signing in or out takes effect without rebuilding
     * the client; a null or blank token sends no session header.
     */
    val httpClient: OkHttpClient by lazy { backendHttpClient { userSettingsRepository.current().token } }

    val api: BrabetorApi by lazy { backendApi(baseUrl, httpClient, gson) }

    val database: BrabetorDatabase by lazy {
        Room.databaseBuilder(app, BrabetorDatabase::class.java, "default_name_database.db").build()
    }

    val appSettingsRepository by lazy {
        // The fetcher returns a patch function rather than settings. Only the store links, version
        // fields and lastUpdated come from the backend. Missing values become empty strings, and
        // every other field keeps its value through copy.
        AppSettingsRepository(app) {
            val dto = api.getAppSettings()
            val patch: AppSettings.(AppSettings) -> AppSettings = {
                copy(
                    androidLink = dto.storeLinks.playStoreLink.orEmpty(),
                    iosLink = dto.storeLinks.appStoreLink.orEmpty(),
                    latestVersion = dto.latestVersion.orEmpty(),
                    minimumVersion = dto.minimumVersion.orEmpty(),
                    lastUpdated = dto.lastUpdated.orEmpty(),
                )
            }
            patch
        }
    }

    val userSettingsRepository by lazy { UserSettingsRepository(app) }

    val connectionManager by lazy { ConnectionManager(app) }

    /**
     * api is passed as a provider, so building this use case does not itself build the Retrofit
     * instance.
     */
    val getTranslationsUseCase by lazy { GetTranslationsUseCase(app) { api } }

    val trackPageViewUseCase by lazy { TrackPageViewUseCase() }

    val trackButtonClickUseCase by lazy { TrackButtonClickUseCase() }

    val trackImpressionUseCase by lazy { TrackImpressionUseCase() }

    /** Work run at start and on every reconnect (areas add theirs, e.g. the shopping list sync). */
    val syncTasks: List<suspend () -> Unit> by lazy { listOf({ browse.shoppingListRepository.refresh() }, { browse.favoriteRepository.refresh() }) }

    /**
     * The task list is handed over as a lambda, so the browse module and its repositories are
     * resolved when SyncManager reads the list, not when it is built.
     */
    val syncManager by lazy { SyncManager(connectionManager) { syncTasks } }

    /**
     * As with translations, api is supplied through a lambda rather than read here.
     */
    val firebaseMessagingHelper by lazy { FirebaseMessagingHelper(userSettingsRepository, connectionManager) { api } }

    init {
        // The repositories and api used by these hooks are resolved each time Analytics calls
        // them, not while the container is being constructed.
        Analytics.consent = { appSettingsRepository.current().isAnalyticsConsentEnabled }
        // Every event gets install_id added. Kinds other than the three known ones go to
        // trackEvent with the kind added; for example, "share" sends event + install_id +
        // kind=share. On a key clash the added pair wins, because Map plus replaces existing keys.
        Analytics.sink = { kind, event ->
            val body = event + ("install_id" to appSettingsRepository.current().installId)
            when (kind) {
                "page-view" -> api.trackPageView(body)
                "button-click" -> api.trackButtonClick(body)
                "impression" -> api.trackImpression(body)
                else -> api.trackEvent(body + ("kind" to kind))
            }
        }
    }

    /** Fills the injected fields of the Android components the system creates. */
    fun inject(target: Any) {
        // The checks are independent; a target matching none of them is left unchanged and no
        // error is raised.
        if (target is BrabetorApplication) {
            target.syncManager = syncManager
            // appMigrationHelper comes from the start module, so injecting the application builds
            // that module.
            target.appMigrationHelper = start.appMigrationHelper
            target.appSettingsRepository = appSettingsRepository
            target.firebaseMessagingHelper = firebaseMessagingHelper
        }
        if (target is MainActivity) target.notificationPermissionHelper = main.notificationPermissionHelper
        // The messaging service's fields are filled by the start module, not by this container.
        if (target is nl.brabetor.app.core.data.notification.BrabetorFirebaseMessagingService) start.inject(target)
    }

    // endregion core

    val main by lazy { MainModule(this) }

    val start by lazy { StartModule(this) }

    val catalog by lazy { CatalogModule(this) }

    val browse by lazy { BrowseModule(this) }

    /**
     * Modules are asked in the order main, start, catalog, browse, and the first non-null result
     * wins; a class that none of them handles throws IllegalArgumentException.
     */
    fun createViewModel(modelClass: Class<*>, handle: SavedStateHandle): ViewModel =
        main.createViewModel(modelClass, handle)
            ?: start.createViewModel(modelClass, handle)
            ?: catalog.createViewModel(modelClass, handle)
            ?: browse.createViewModel(modelClass, handle)
            ?: throw IllegalArgumentException("No ViewModel for ${modelClass.name}")
}
