package nl.brabetor.app.feature.favorite.presentation.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

/**
 * Coroutine block launched by [FavoritesScreenViewModel].
 *
 * @property model Owning view model receiving the invocation.
 */
internal class ViewedFlyersObserver(
    private val model: FavoritesScreenViewModel,
) {
    /** Runs the coroutine block. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun runWith(scope: CoroutineScope) {
        // Every flyer emission refreshes favorite items with no connection check, and a newer
        // emission cancels an unfinished refresh.
        model.flyerRepository.observeFlyers().collectLatest {
            val flyers = it
            model.invokeRefreshFavoriteItems(flyers)
        }
    }
}
