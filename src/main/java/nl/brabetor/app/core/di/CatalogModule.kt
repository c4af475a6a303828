package nl.brabetor.app.core.di

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController

/** Objects, ViewModels and screens of sign-in, profile, stores, topics, categories, flyer and offer lists, offer zoom (issues 6 and 7). */
class CatalogModule(private val container: AppContainer) {

    fun createViewModel(modelClass: Class<*>, handle: SavedStateHandle): ViewModel? = when (modelClass) {
        else -> null
    }

    fun registerDestinations(builder: NavGraphBuilder, navController: NavHostController) {
    }
}
