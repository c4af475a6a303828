/*
 * Returns a copy of the given screen state with isFlyerLoading set to false and every other field
 * kept.
 */
package nl.brabetor.app.feature.flyer.presentation.viewmodel

import unnamed.FlyerScreenState

class CopyState {
    suspend operator fun invoke(it: FlyerScreenState): FlyerScreenState {
        return it.copy(isFlyerLoading = false)
    }
}
