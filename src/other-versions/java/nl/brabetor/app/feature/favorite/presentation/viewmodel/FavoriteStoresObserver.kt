package nl.brabetor.app.feature.favorite.presentation.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

/**
 * Coroutine block launched by [FavoritesScreenViewModel].
 *
 * @property model Owning view model receiving the invocation.
 */
internal class FavoriteStoresObserver(
    private val model: FavoritesScreenViewModel,
) {
    /** Runs the coroutine block. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun runWith(scope: CoroutineScope) {
        // collectLatest cancels an unfinished block when a newer store list arrives.
        model.favoriteRepository.observeFavoriteStores().collectLatest {
            val stores = it
            // Store lists emitted while more can load or while offline are dropped, not retried.
            if (model.invokeCanLoadMore() || !model.connectionManager.isConnected()) return@collectLatest
            model.invokeSetSelectionMode(true)
            // A newer list cancels this block; selection mode still ends.
            try {
                model.invokeRefreshAllOffers()
                model.invokeApplyFavoriteStoreFilter(stores)
            } finally {
                model.invokeSetSelectionMode(false)
            }
        }
    }
}
