package nl.brabetor.app.feature.favorite.presentation.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

/**
 * Coroutine block launched by [FavoritesScreenViewModel].
 *
 * @property model Owning view model receiving the invocation.
 */
internal class SettingsObserver(
    private val model: FavoritesScreenViewModel,
) {
    /** Runs the coroutine block. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun runWith(scope: CoroutineScope) {
        // Each settings emission forwards its filterState to the view model, and only the filter
        // state is read.
        model.appSettingsRepository.observeSettings().collectLatest {
            val settings = it
            model.setFilterState(settings.filterState)
        }
    }
}
