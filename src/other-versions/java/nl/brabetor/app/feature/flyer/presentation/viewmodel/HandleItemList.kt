/*
 * Forwards a list to model.handleItemList and suspends until it returns.
 */
package nl.brabetor.app.feature.flyer.presentation.viewmodel

class HandleItemList(private val model: FlyerScreenViewModel) {

    suspend fun invokeSuspend(items: List<String>) {
        model.handleItemList(items)
    }
}
