/*
 * Passes only the list's size to model.onItemCountChanged; an empty list reports 0.
 */
package nl.brabetor.app.feature.flyer.presentation.viewmodel

class ReportItemCount(private val model: FlyerScreenViewModel) {

    suspend fun invokeSuspend(items: List<String>) {
        model.onItemCountChanged(items.size)
    }
}
