/*
 * Each flyer list from flyerListRepository goes to model.handleFlyerList; collectLatest cancels an
 * unfinished handler when a newer list arrives.
 */
package nl.brabetor.app.feature.flyer.presentation.viewmodel

import kotlinx.coroutines.flow.collectLatest

class CollectFlyers(private val model: FlyerScreenViewModel) {

    suspend fun invokeSuspend() {
        model.flyerListRepository.observeFlyers().collectLatest { items ->
            HandleFlyerList(model).invokeSuspend(items)
        }
    }
}
