/*
 * Loads a single page id through model.itemRepository.loadItem and suspends until it finishes.
 */
package nl.brabetor.app.feature.flyer.presentation.viewmodel

class PrefetchFlyerPage(
    private val model: FlyerScreenViewModel,
    private val page: String
) {
    suspend fun invokeSuspend() {
        model.itemRepository.loadItem(page)
    }
}
