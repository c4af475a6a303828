/*
 * Calls model.refreshFlyers and suspends until it completes.
 */
package nl.brabetor.app.feature.flyer.presentation.viewmodel

class RefreshFlyers(private val model: FlyerScreenViewModel) {

    suspend fun invokeSuspend() {
        model.refreshFlyers()
    }
}
