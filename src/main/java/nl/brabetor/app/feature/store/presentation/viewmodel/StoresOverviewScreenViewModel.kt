/*
 * Runs the stores overview screen: popular stores and search results live in one StateFlow that
 * the UI reads, and UI events reach the code through onEvent. On creation, three coroutines start
 * together: the first popular-stores load, a reconnect listener, and a favorites collector. Search
 * text changes cancel any running search and start a delayed fetch. Load-more requests append the
 * next batch, using the current item count as the offset. The initialLoad flag is shared by
 * refreshStores and observeReconnects, so a reconnect reloads only until one load has finished.
 */
package nl.brabetor.app.feature.store.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import unnamed.AnalyticsTracker
import nl.brabetor.app.core.network.ConnectionManager
import unnamed.FavoriteRepository
import unnamed.FavoriteStoreMarker
import unnamed.GetPopularStoresFeedUseCase
import unnamed.GetPopularStoresUseCase
import unnamed.GetStoreFeedForSearchUseCase
import unnamed.GetStoresForSearchUseCase
import unnamed.PageType
import unnamed.ScrollPosition
import unnamed.StoreSectionType
import unnamed.StoresOverviewEvent
import unnamed.StoresOverviewUiState
import unnamed.StoresPage
import unnamed.TrackPageViewUseCase

class StoresOverviewScreenViewModel(
    private val connectionManager: ConnectionManager,
    private val getPopularStoresFeedUseCase: GetPopularStoresFeedUseCase,
    private val getPopularStoresUseCase: GetPopularStoresUseCase,
    private val getStoreFeedForSearchUseCase: GetStoreFeedForSearchUseCase,
    private val getStoresForSearchUseCase: GetStoresForSearchUseCase,
    private val favoriteRepository: FavoriteRepository,
    private val trackPageViewUseCase: TrackPageViewUseCase
) : ViewModel() {
    /**
     * All writes go through update, so the copies made by the concurrent coroutines below are
     * applied atomically instead of overwriting one another.
     */
    private val uiState = MutableStateFlow(StoresOverviewUiState())
    val state: StateFlow<StoresOverviewUiState> = uiState.asStateFlow()

    /**
     * Set to false only after a popular-stores load completes; once false, refreshStores with its
     * default argument does nothing and reconnects no longer reload.
     */
    private var initialLoad = true
    /**
     * Holds the running search so that the next keystroke or a clear can cancel it before its
     * results land.
     */
    private var searchJob: Job? = null

    init {
        // The reconnect and favorites collectors keep running until viewModelScope is cancelled,
        // so all three children run side by side rather than one after another.
        viewModelScope.launch {
            launch {
                refreshStores()
            }
            launch {
                observeReconnects()
            }
            launch {
                favoriteRepository.favorites.collectLatest { favorites ->
                    markFavorites(favorites)
                }
            }
        }
    }

    fun onEvent(event: StoresOverviewEvent) {
        when (event) {
            StoresOverviewEvent.ClearSearch -> clearSearchQuery()
            StoresOverviewEvent.ScreenOpened -> onStoresTabSelected()
            StoresOverviewEvent.LogSearchCleared -> logSearchCleared()
            is StoresOverviewEvent.SearchTextChanged -> updateSearchQuery(event.query)
            is StoresOverviewEvent.LoadMore -> loadMoreForType(event.type)
        }
    }

    private fun onStoresTabSelected() {
        viewModelScope.launch {
            trackPageView(PageType.STORES)
            trackTab(PageType.STORES)
        }
    }

    private fun updateSearchQuery(string: String) {
        uiState.update {
            it.copy(searchText = string)
        }
        startSearch(string)
    }

    private fun clearSearchQuery() {
        // A search still waiting or fetching would bring its results back.
        searchJob?.cancel()
        hideSearchLoading()
        uiState.update {
            it.copy(
                searchText = "",
                searchResultsPage = null
            )
        }
    }

    private fun hidePopularLoading() {
        uiState.update {
            it.copy(isLoadingPopularStores = false)
        }
    }

    private fun hideSearchLoading() {
        uiState.update {
            it.copy(isLoadingSearchResults = false)
        }
    }

    /**
     * Section ids that match neither case are ignored.
     */
    private fun loadMoreForType(string: String) {
        when (string) {
            StoreSectionType.POPULAR_STORES.id -> loadMorePopularStores()
            StoreSectionType.STORE_SEARCH_RESULT.id -> loadMoreSearchResults()
        }
    }

    private fun loadMorePopularStores() {
        val currentPage = uiState.value.popularStoresPage ?: return
        // Skips the fetch while a batch is in flight, when every item is present (for example
        // totalCount 40 with 40 items), or after an earlier fetch came back empty.
        if (currentPage.isLoading ||
            currentPage.totalCount == currentPage.items.size ||
            !currentPage.canLoadMore
        ) {
            return
        }

        viewModelScope.launch {
            uiState.update {
                it.copy(
                    popularStoresPage = currentPage.copy(
                        isLoading = true
                    )
                )
            }

            // The item count is the offset: with 20 items loaded, the next batch is requested from
            // 20.
            val additionalStores =
                getPopularStoresUseCase(currentPage.items.size)

            // canLoadMore turns false once a fetch returns nothing, so the guard above stops later
            // calls.
            uiState.update {
                it.copy(
                    popularStoresPage = currentPage.copy(
                        items = currentPage
                            .items + additionalStores,
                        isLoading = false,
                        canLoadMore = additionalStores.isNotEmpty()
                    )
                )
            }
        }
    }

    private fun loadMoreSearchResults() {
        val currentPage = uiState.value.searchResultsPage ?: return
        if (currentPage.isLoading ||
            currentPage.totalCount == currentPage.items.size ||
            !currentPage.canLoadMore
        ) {
            return
        }

        viewModelScope.launch {
            uiState.update {
                it.copy(
                    searchResultsPage = currentPage.copy(
                        isLoading = true
                    )
                )
            }

            // The query is read again at fetch time and paired with the current item count as the
            // offset.
            val result =
                getStoresForSearchUseCase(
                    uiState.value.searchText,
                    currentPage.items.size
                )

            uiState.update {
                // A newer search or a cleared one replaced the page meanwhile: it stays.
                if (it.searchResultsPage?.isLoading != true) return@update it
                it.copy(
                    searchResultsPage = currentPage.copy(
                        items = currentPage
                            .items + result,
                        isLoading = false,
                        canLoadMore = result.isNotEmpty()
                    )
                )
            }
        }
    }

    private fun logSearchCleared() {
        AnalyticsTracker.logSearchCleared()
    }

    /**
     * Loading shows at once, before the delay, so the UI reacts on every keystroke.
     */
    private fun startSearch(query: String) {
        showSearchLoading()
        searchJob?.cancel()
        searchJob = null
        searchJob = viewModelScope.launch {
            // A blank query drops the results page without a fetch.
            if (query.isBlank()) {
                updateStoresPage(null)
                hideSearchLoading()
                return@launch
            }

            // When offline, existing results stay as they are and only the spinner is hidden.
            if (connectionManager.isOffline()) {
                hideSearchLoading()
                return@launch
            }

            // Debounce typing before querying
            delay(1000L)
            val results = getStoreFeedForSearchUseCase(query)
            // A newer keystroke may cancel this job while the use case runs; this check stops the
            // stale results from replacing newer state.
            ensureActive()
            updateStoresPage(results)
            hideSearchLoading()
        }
    }

    private fun trackTab(pageType: PageType) {
        AnalyticsTracker.trackScreen(pageType)
    }

    private fun showPopularLoading() {
        uiState.update {
            it.copy(isLoadingPopularStores = true)
        }
    }

    private fun showSearchLoading() {
        uiState.update {
            it.copy(isLoadingSearchResults = true)
        }
    }

    private suspend fun trackPageView(pageType: PageType) {
        trackPageViewUseCase(pageType)
    }

    private suspend fun loadPopularStores() {
        val stores = getPopularStoresFeedUseCase()
        uiState.update {
            it.copy(popularStoresPage = stores)
        }
    }

    /**
     * Hands the current items of both pages and the favorites list to FavoriteStoreMarker, without
     * writing a new state. The local val shadows the field, so it reads a single snapshot.
     */
    private fun markFavorites(list: List<*>) {
        val uiState = uiState.value

        uiState.popularStoresPage?.items?.let { FavoriteStoreMarker.markFavorites(it, list) }
        uiState.searchResultsPage?.items?.let { FavoriteStoreMarker.markFavorites(it, list) }
    }

    private suspend fun observeReconnects() {
        connectionManager.reconnected.collect {
            // Reloads only while no load has yet finished, for example when the screen opened
            // while offline.
            if (initialLoad) refreshStores()
        }
    }

    /**
     * shouldRefresh forces a reload after the first one, but both callers here use the default.
     */
    private suspend fun refreshStores(shouldRefresh: Boolean = false) {
        coroutineScope {
            if (connectionManager.isOffline() ||
                (!initialLoad && !shouldRefresh)
            ) {
                return@coroutineScope
            }
            showPopularLoading()
            // If this call throws, the spinner stays on and initialLoad stays true, so a later
            // reconnect tries again.
            loadPopularStores()
            hidePopularLoading()
            initialLoad = false
        }
    }

    /**
     * Every replacement or clear of the results also resets scrollPosition to a fresh
     * ScrollPosition().
     */
    private fun updateStoresPage(page: StoresPage?) {
        uiState.update {
            it.copy(
                searchResultsPage = page,
                scrollPosition = ScrollPosition()
            )
        }
    }
}
