package nl.brabetor.app.feature.favorite.presentation.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

/**
 * Coroutine block launched by [FavoritesScreenViewModel].
 *
 * @property model Owning view model receiving the invocation.
 */
internal class ShoppingListObserver(
    private val model: FavoritesScreenViewModel,
) {
    /** Runs the coroutine block. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun runWith(scope: CoroutineScope) {
        // Each emitted shopping list is passed whole to invokeCollectFavoriteKeys, and a newer
        // list cancels an unfinished call.
        model.shoppingListRepository.observeShoppingListItems().collectLatest {
            val shoppingListItems = it
            model.invokeCollectFavoriteKeys(shoppingListItems)
        }
    }
}
