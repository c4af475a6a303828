package nl.brabetor.app.core.di

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController

/** Objects, ViewModels and screens of flyer viewer, offer detail, stories, favourites, shopping list (issues 8 and 9). */
class BrowseModule(private val container: AppContainer) {

    fun createViewModel(modelClass: Class<*>, handle: SavedStateHandle): ViewModel? = when (modelClass) {
        else -> null
    }

    fun registerDestinations(builder: NavGraphBuilder, navController: NavHostController) {
    }
}
