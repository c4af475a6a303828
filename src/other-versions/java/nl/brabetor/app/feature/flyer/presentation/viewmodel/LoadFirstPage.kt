/*
 * Loads the flyer's current page through flyerRepository, then logs that same page to Analytics.
 */
package nl.brabetor.app.feature.flyer.presentation.viewmodel

import unnamed.Analytics
import unnamed.Flyer
import unnamed.FlyerPageList

class LoadFirstPage(
    private val model: FlyerScreenViewModel,
    private val flyer: Flyer,
    private val pages: FlyerPageList,
    private val offline: Boolean
) {
    suspend fun invokeSuspend() {
        // The offline flag is passed as forceRefresh, so offline == true requests a refresh.
        model.flyerRepository.loadPage(
            flyer,
            page = pages.page,
            forceRefresh = offline
        )
        // Runs only after loadPage returns; if loadPage throws, nothing is logged.
        Analytics.logPage(flyer, pages.page)
    }
}
