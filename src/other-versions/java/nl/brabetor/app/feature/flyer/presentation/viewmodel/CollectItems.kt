/*
 * Reports only the size of each item list from itemListRepository to model.onItemCountChanged,
 * through ReportItemCount.
 */
package nl.brabetor.app.feature.flyer.presentation.viewmodel

import kotlinx.coroutines.flow.collectLatest

class CollectItems(private val model: FlyerScreenViewModel) {

    suspend fun invokeSuspend() {
        // collectLatest cancels a report still running when a newer list arrives.
        model.itemListRepository.observeItems().collectLatest { items ->
            ReportItemCount(model).invokeSuspend(items)
        }
    }
}
