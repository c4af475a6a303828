/*
 * Passes each list from stateRepository.observeStates to model.handleItemList; a newer emission
 * cancels a handler still running.
 */
package nl.brabetor.app.feature.flyer.presentation.viewmodel

import kotlinx.coroutines.flow.collectLatest

class CollectStates(private val model: FlyerScreenViewModel) {

    suspend fun invokeSuspend() {
        model.stateRepository.observeStates().collectLatest { items ->
            HandleItemList(model).invokeSuspend(items)
        }
    }
}
