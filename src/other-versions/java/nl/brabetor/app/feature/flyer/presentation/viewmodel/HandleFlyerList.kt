/*
 * Forwards a flyer list to model.handleFlyerList and suspends until it returns.
 */
package nl.brabetor.app.feature.flyer.presentation.viewmodel

class HandleFlyerList(private val model: FlyerScreenViewModel) {

    suspend fun invokeSuspend(items: List<String>) {
        model.handleFlyerList(items)
    }
}
