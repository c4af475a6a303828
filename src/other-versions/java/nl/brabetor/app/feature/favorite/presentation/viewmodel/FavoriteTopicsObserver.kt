package nl.brabetor.app.feature.favorite.presentation.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

/**
 * Coroutine block launched by [FavoritesScreenViewModel].
 *
 * @property model Owning view model receiving the invocation.
 */
internal class FavoriteTopicsObserver(
    private val model: FavoritesScreenViewModel,
) {
    /** Runs the coroutine block. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun runWith(scope: CoroutineScope) {
        // collectLatest cancels an unfinished block when a newer topic list arrives.
        model.favoriteRepository.observeFavoriteTopics().collectLatest {
            val topics = it
            // Topic lists emitted while more can load or while offline are dropped, not retried.
            if (model.invokeCanLoadMore() || !model.connectionManager.isConnected()) return@collectLatest
            model.invokeSetSelectionMode(true)
            // A newer list cancels this block; selection mode still ends.
            try {
                model.invokeRefreshPopularItems()
                model.invokeApplyFavoriteTopicFilter(topics)
            } finally {
                model.invokeSetSelectionMode(false)
            }
        }
    }
}
