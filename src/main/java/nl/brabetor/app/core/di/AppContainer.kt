package nl.brabetor.app.core.di

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

/**
 * The app's one object graph, created once by BaseApplication: it builds the repositories, use
 * cases and services once; each area's module builds that area's objects and ViewModels.
 */
class AppContainer(val app: Application) {

    // region core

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
