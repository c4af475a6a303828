/*
 * Copies the stored isOffline flag into the UI state and leaves other fields unchanged.
 */
package nl.brabetor.app.feature.flyer.presentation.viewmodel

import kotlinx.coroutines.flow.update

class UpdateOfflineState(private val model: FlyerScreenViewModel) {

    suspend fun invokeSuspend() {
        val offline = model.stateStore.loadState().isOffline
        // update may rerun the lambda on concurrent writes; offline is read once before it.
        model.mutableUiState.update { it.copy(isOffline = offline) }
    }
}
