package nl.brabetor.app.core.di

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController

/** Objects, ViewModels and screens of splash, migration, onboarding, location, More, settings, legal texts, push (issues 5 and 10). */
class StartModule(private val container: AppContainer) {

    fun createViewModel(modelClass: Class<*>, handle: SavedStateHandle): ViewModel? = when (modelClass) {
        else -> null
    }

    fun registerDestinations(builder: NavGraphBuilder, navController: NavHostController) {
    }
}
