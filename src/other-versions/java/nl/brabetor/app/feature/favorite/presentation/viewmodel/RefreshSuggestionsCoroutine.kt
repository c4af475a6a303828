package nl.brabetor.app.feature.favorite.presentation.viewmodel

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine block launched by [FavoritesScreenViewModel].
 *
 * @property model Owning view model receiving the invocation.
 */
internal class RefreshSuggestionsCoroutine(
    private val model: FavoritesScreenViewModel,
) {
    /** Runs the coroutine block. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun runWith(scope: CoroutineScope) {
        // Unlike the topics observer, this refresh runs without the load-more or connection
        // checks.
        model.invokeRefreshPopularItems()
    }
}
