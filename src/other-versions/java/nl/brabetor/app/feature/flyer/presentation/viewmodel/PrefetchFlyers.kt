/*
 * Starts loading a flyer's current page and every listed page in a caller-supplied scope. create
 * binds the scope onto a new copy, and invokeSuspend must run on that copy because scope is
 * lateinit.
 */
package nl.brabetor.app.feature.flyer.presentation.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.Flyer
import unnamed.FlyerPageList

class PrefetchFlyers(
    private val pages: FlyerPageList,
    private val model: FlyerScreenViewModel,
    private val flyer: Flyer,
    private val offline: Boolean
) {
    /**
     * Only create assigns this, and only on the copy it returns; reading it unset throws.
     */
    private lateinit var scope: CoroutineScope

    /**
     * The receiver itself never gets a scope.
     */
    fun create(scope: CoroutineScope): PrefetchFlyers {
        val lambda = PrefetchFlyers(pages, model, flyer, offline)
        lambda.scope = scope
        return lambda
    }

    // Loads the current page and prefetches every page of the flyer in parallel.
    suspend fun invokeSuspend() {
        val scope = this.scope
        scope.launch {
            LoadFirstPage(model, flyer, pages, offline).invokeSuspend()
        }
        // One job per page id: with three ids, four jobs start including the first-page load, and
        // none is awaited here.
        for (page in pages.pages) {
            scope.launch {
                PrefetchFlyerPage(model, page).invokeSuspend()
            }
        }
    }
}
