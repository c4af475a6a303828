package nl.brabetor.app.core.di

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import nl.brabetor.app.core.data.network.model.response.FeedItemDto
import unnamed.AppSettingsRepository
import unnamed.ConnectionManager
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

    val appSettingsRepository by lazy { AppSettingsRepository(app) }

    val userSettingsRepository by lazy { UserSettingsRepository(app) }

    val connectionManager by lazy { ConnectionManager(app) }

    val trackPageViewUseCase by lazy { TrackPageViewUseCase() }

    val trackButtonClickUseCase by lazy { TrackButtonClickUseCase() }

    val trackImpressionUseCase by lazy { TrackImpressionUseCase() }

    /** Fills the injected fields of the Android components the system creates. */
    fun inject(target: Any) {
    }

    // endregion core

    val main by lazy { MainModule(this) }

    val start by lazy { StartModule(this) }

    val catalog by lazy { CatalogModule(this) }

    val browse by lazy { BrowseModule(this) }

    fun createViewModel(modelClass: Class<*>, handle: SavedStateHandle): ViewModel =
        main.createViewModel(modelClass, handle)
            ?: start.createViewModel(modelClass, handle)
            ?: catalog.createViewModel(modelClass, handle)
            ?: browse.createViewModel(modelClass, handle)
            ?: throw IllegalArgumentException("No ViewModel for ${modelClass.name}")
}
