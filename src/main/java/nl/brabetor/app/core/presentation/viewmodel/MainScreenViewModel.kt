/*
 * Builds the main screen's UI state by collecting repository flows for the lifetime of the
 * ViewModel and exposing them as one read-only StateFlow. Settings feed a loading flag, shopping
 * list items feed an item count, and flyers matched against favorites feed the page index. A
 * favourites total is written back to user settings. Update checks, installs and review prompts
 * are passed straight to their collaborators.
 */
package nl.brabetor.app.core.presentation.viewmodel

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import nl.brabetor.app.core.presentation.state.UiState
import unnamed.AppSettingsRepository
import unnamed.FavoriteRepository
import unnamed.FlyerRepository
import unnamed.InAppUpdateManager
import unnamed.ShoppingListRepository
import unnamed.ShowReviewUseCase
import unnamed.UserSettingsRepository

class MainScreenViewModel(
    appSettingsRepository: AppSettingsRepository,
    private val userSettingsRepository: UserSettingsRepository,
    private val favoriteRepository: FavoriteRepository,
    flyerRepository: FlyerRepository,
    private val shoppingListRepository: ShoppingListRepository,
    private val inAppUpdateManager: InAppUpdateManager,
    private val showReviewUseCase: ShowReviewUseCase,
) : ViewModel() {

    private val _uiState = MutableStateFlow(UiState())
    val uiState = _uiState.asStateFlow()

    /**
     * True only when the user status code is not 100 and app settings are enabled; a status of 100
     * yields false whatever the app settings say.
     */
    private val isLoadingFlow = combine(
        userSettingsRepository.userSettings(),
        appSettingsRepository.appSettings(),
    ) { userSettings, appSettings ->
        userSettings.status().code() != 100
                && appSettings.isEnabled()
    }

    // Number of favorites left over after removing those matched by a current flyer
    private val newFavoritesFlow = combine(
        flyerRepository.flyers(),
        favoriteRepository.favorites(),
    ) { flyers, favoriteIds ->
        val favoriteIdSet = favoriteIds.toSet()

        // With favorites a, b, c and flyers holding a and x, the intersection is {a}, so 3 - 1 = 2
        // is emitted.
        flyers
            .intersect(favoriteIdSet)
            .size
            .let { favoriteIds.size - it }
    }

    init {
        // Each collector runs in its own child coroutine so none waits on another, and all stop
        // when viewModelScope is cancelled.
        viewModelScope.launch {
            launch {
                isLoadingFlow.collectLatest { loading ->
                    updateLoading(loading)
                }
            }

            launch {
                shoppingListRepository.items().collectLatest { items ->
                    updateItemCount(items.size)
                }
            }

            launch {
                newFavoritesFlow.collectLatest { newFavorites ->
                    updatePageIndex(newFavorites)
                }
            }

            // The user's favourites count (the More tab's "Following"): the followed stores and topics.
            launch {
                combine(favoriteRepository.favorites(), favoriteRepository.favoriteChanges()) { stores, topics -> stores.size + topics.size }
                    .collectLatest { count -> userSettingsRepository.update { copy(favoritesCount = count) } }
            }
        }
    }

    private fun updatePageIndex(newFavorites: Int) {
        // update retries the copy atomically, so collectors changing different fields concurrently
        // don't lose each other's writes.
        _uiState.update { state ->
            state.copy(pageIndex = newFavorites)
        }
    }

    private fun updateLoading(loading: Boolean) {
        _uiState.update { state ->
            state.copy(isLoading = loading)
        }
    }

    private fun updateItemCount(itemCount: Int) {
        _uiState.update { state ->
            state.copy(itemCount = itemCount)
        }
    }

    fun checkForUpdates() {
        inAppUpdateManager.checkForUpdates()
    }

    fun installUpdate() {
        inAppUpdateManager.installUpdate()
    }

    fun requestReview(activity: Activity) {
        // The review use case is launched in viewModelScope, so it may suspend while holding the
        // activity reference until it finishes or the scope is cancelled.
        viewModelScope.launch {
            showReviewUseCase(activity)
        }
    }
}
