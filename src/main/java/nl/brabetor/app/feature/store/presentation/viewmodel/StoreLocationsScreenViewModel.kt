/*
 * Drives a store-locations screen for one store, publishing results and loading flags through
 * state. initialize must be called first: it records the store id and allows the first feed load.
 * A connection-state collector started in init retries that load until one succeeds. onEvent
 * dispatches paging and refresh. Paging changes the page object held in the current state
 * directly, while refresh only records page views.
 */
package nl.brabetor.app.feature.store.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import nl.brabetor.app.core.network.ConnectionManager
import unnamed.GetStoreLocationsFeedUseCase
import unnamed.GetStoreLocationsUseCase
import unnamed.PageType
import unnamed.StoreLocationsEvent
import unnamed.StoreLocationsUiState
import unnamed.StoreSortOption
import unnamed.TrackPageViewUseCase
import unnamed.Tracker

class StoreLocationsScreenViewModel(
    private val connectionManager: ConnectionManager,
    private val feedUseCase: GetStoreLocationsFeedUseCase,
    private val locationsUseCase: GetStoreLocationsUseCase,
    private val trackPageViewUseCase: TrackPageViewUseCase
) : ViewModel() {

    /**
     * Stays -1 until initialize runs, and every load and tracking call uses whatever value it
     * holds.
     */
    private var storeId = -1
    private var initialized = false
    /**
     * Set by the first initialize and reset after each feed load to whether the result was null,
     * so a failed load is retried on the next connection-state emission or initialize call.
     */
    private var needsLoad = false

    private val mutableState = MutableStateFlow(StoreLocationsUiState())
    val state: StateFlow<StoreLocationsUiState> = mutableState.asStateFlow()

    init {
        viewModelScope.launch {
            observeConnection()
        }
    }

    private suspend fun observeConnection() {
        // Every emitted connection state retries the initial load while it has not yet succeeded;
        // online status is rechecked inside loadStoreLocations.
        connectionManager.observeConnectionState().collect {
            if (needsLoad) loadStoreLocations()
        }
    }

    private fun loadStoreLocations() {
        if (connectionManager.isOffline() || !needsLoad) return

        viewModelScope.launch {
            mutableState.update { it.copy(isLoading = true) }

            val locations = feedUseCase(storeId)

            mutableState.update { it.copy(locations, false) }

            needsLoad = locations == null
        }
    }

    private fun onRefreshRequested() {
        viewModelScope.launch {
            trackPageViewSuspend()
            trackPageView()
        }
    }

    private fun loadNextPage() {
        if (!connectionManager.isOnline()) return

        viewModelScope.launch {
            val page = mutableState.value.locations ?: return@launch

            if (page.isLoading) return@launch
            if (page.offset == page.items.size) return@launch
            if (!page.hasMore) return@launch

            page.setLoading(true)

            // The offset is the number of items already held: with 20 items loaded, the request
            // starts at 20, uses the fixed page size and sorts by distance.
            val response = locationsUseCase(
                storeId,
                page.items.size,
                GetStoreLocationsFeedUseCase.LOCATIONS_PAGE,
                StoreSortOption.DISTANCE.value()
            )

            // An empty response ends paging, so later LoadNextPage events stop at the hasMore
            // check.
            page.setHasMore(response.isNotEmpty())
            page.setLoading(false)
            page.setItems(page.items + response)
        }
    }

    private fun trackPageView() {
        Tracker.trackPage(PageType.STORE_LOCATIONS, storeId)
    }

    private suspend fun trackPageViewSuspend() {
        trackPageViewUseCase(PageType.STORE_LOCATIONS, objectId = storeId)
    }

    fun initialize(storeId: Int) {
        // Later calls keep the first store id but still attempt a load, which returns at once
        // after a load has succeeded.
        if (!initialized) {
            this.storeId = storeId
            initialized = true
            needsLoad = true
        }

        loadStoreLocations()
    }

    fun onEvent(event: StoreLocationsEvent) {
        when (event) {
            StoreLocationsEvent.Refresh -> onRefreshRequested()
            is StoreLocationsEvent.LoadNextPage -> loadNextPage()
        }
    }
}
