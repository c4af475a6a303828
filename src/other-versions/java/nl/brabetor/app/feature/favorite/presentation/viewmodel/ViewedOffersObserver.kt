package nl.brabetor.app.feature.favorite.presentation.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

/**
 * Coroutine block launched by [FavoritesScreenViewModel].
 *
 * @property model Owning view model receiving the invocation.
 */
internal class ViewedOffersObserver(
    private val model: FavoritesScreenViewModel,
) {
    /** Runs the coroutine block. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun runWith(scope: CoroutineScope) {
        // Offers are forwarded with no connection check, and a newer emission cancels an
        // unfinished invokeCollectFavoriteIds call.
        model.offerRepository.observeOffers().collectLatest {
            val offers = it
            model.invokeCollectFavoriteIds(offers)
        }
    }
}
