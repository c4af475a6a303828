/*
 * Backs a topics overview screen with one observable state: it loads a popular weekly topics
 * carousel, runs a debounced topic search, pages either carousel and passes favorite changes on to
 * the loaded items. The UI sends everything through handleEvent. The init block starts three
 * coroutines that run side by side: connection watching, the first refresh and favorites
 * collection. They share _uiState, the initialLoad flag and searchJob, so only the newest search
 * can write results.
 */
package nl.brabetor.app.feature.topic.presentation.viewmodel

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
import unnamed.CarouselModel
import nl.brabetor.app.core.network.ConnectionManager
import unnamed.FavoriteRepository
import unnamed.FavoriteUpdater
import unnamed.GetPopularWeeklyTopicsFeedUseCase
import unnamed.GetPopularWeeklyTopicsUseCase
import unnamed.GetTopicFeedForSearchUseCase
import unnamed.GetTopicsForSearchUseCase
import unnamed.PageType
import unnamed.ScreenTracker
import unnamed.ScrollPosition
import unnamed.TopicCarouselType
import unnamed.TopicsOverviewEvent
import unnamed.TopicsOverviewUiState
import unnamed.TrackPageViewUseCase

class TopicsOverviewScreenViewModel(
    private val connectionManager: ConnectionManager,
    private val getPopularWeeklyTopicsFeedUseCase: GetPopularWeeklyTopicsFeedUseCase,
    private val getPopularWeeklyTopicsUseCase: GetPopularWeeklyTopicsUseCase,
    private val getTopicFeedForSearchUseCase: GetTopicFeedForSearchUseCase,
    private val getTopicsForSearchUseCase: GetTopicsForSearchUseCase,
    private val favoriteRepository: FavoriteRepository,
    private val trackPageViewUseCase: TrackPageViewUseCase,
) : ViewModel() {
    /**
     * Holds the running search so a new query or clearSearch can cancel it before it writes
     * results.
     */
    private var searchJob: Job? = null
    private val _uiState = MutableStateFlow(TopicsOverviewUiState())
    val uiState: StateFlow<TopicsOverviewUiState> = _uiState.asStateFlow()
    /**
     * Stays true until a refresh has finished a load. Both observeConnection and refreshTopics
     * read it to decide whether a load is still owed.
     */
    private var initialLoad: Boolean = true

    init {
        // The three children run concurrently under viewModelScope and end when the ViewModel is
        // cleared.
        viewModelScope.launch {
            launch { observeConnection() }
            launch { refreshTopics() }
            launch {
                favoriteRepository.favoriteChanges().collectLatest { favorites ->
                    applyFavorites(favorites)
                }
            }
        }
    }

    private suspend fun observeConnection() {
        // Each event calls refreshTopics with shouldRefresh false, so it only loads while
        // initialLoad is true. For example, if the app starts offline, the first refresh returns
        // early and a later connection event performs the load.
        connectionManager.connectionEvents().collect {
            if (initialLoad) refreshTopics()
        }
    }

    private suspend fun refreshTopics(shouldRefresh: Boolean = false) {
        coroutineScope {
            // After the first successful load, only reload when explicitly requested.
            if (connectionManager.isOffline() || (!initialLoad && !shouldRefresh)) {
                return@coroutineScope
            }
            showLoading()
            loadPopularWeeklyTopics()
            hideLoading()
            // initialLoad is cleared only after a load returns. Until then, every connection event
            // retries the refresh. After that, reloads need shouldRefresh = true.
            initialLoad = false
        }
    }

    private suspend fun loadPopularWeeklyTopics() {
        val topics = getPopularWeeklyTopicsFeedUseCase()
        // Replaces the whole popular model, so any pages loaded earlier are dropped.
        _uiState.update { it.copy(popularWeeklyTopics = topics) }
    }

    /**
     * trackView suspends first, so ScreenTracker starts only after the page view call returns.
     */
    private fun onScreenStarted() {
        viewModelScope.launch {
            val page = PageType.PRODUCT_KEYWORDS
            trackView(page)
            startScreenTracking(page)
        }
    }

    private fun updateSearchQuery(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
        searchTopics(query)
    }

    private fun hideLoading() {
        _uiState.update { it.copy(isLoading = false) }
    }

    private fun stopSearchLoading() {
        _uiState.update { it.copy(isSearchLoading = false) }
    }

    /**
     * Ids that match neither carousel are ignored.
     */
    private fun loadMore(carouselId: String) {
        when (carouselId) {
            TopicCarouselType.POPULAR_WEEKLY_TOPICS.id -> loadMorePopularWeeklyTopics()
            TopicCarouselType.TOPIC_SEARCH_RESULT.id -> loadMoreSearchTopics()
        }
    }

    private fun loadMorePopularWeeklyTopics() {
        val model = _uiState.value.popularWeeklyTopics ?: return
        // Skips when a page is already in flight, when totalCount items are loaded, or when the
        // last page came back empty. For example, with totalCount 40 and 20 items, it fetches from
        // offset 20.
        if (model.isLoadingMore || model.totalCount == model.items.size || !model.hasMore) return
        viewModelScope.launch {
            _uiState.update { it.copy(popularWeeklyTopics = model.copy(isLoadingMore = true)) }
            // The offset is the number of items already held. An empty result sets hasMore to
            // false and stops further paging.
            val result = getPopularWeeklyTopicsUseCase(model.items.size)
            _uiState.update {
                it.copy(
                    popularWeeklyTopics = model.copy(
                        items = model.items + result,
                        isLoadingMore = false,
                        hasMore = result.isNotEmpty(),
                    ),
                )
            }
        }
    }

    private fun loadMoreSearchTopics() {
        val model = _uiState.value.searchList ?: return
        if (model.isLoadingMore || model.totalCount == model.items.size || !model.hasMore) return
        viewModelScope.launch {
            _uiState.update { it.copy(searchList = model.copy(isLoadingMore = true)) }
            val query = _uiState.value.searchQuery
            // The query is read from state when the coroutine runs, and the offset is the number
            // of items already loaded.
            val result = getTopicsForSearchUseCase(query, model.items.size)
            _uiState.update {
                // A newer search or a cleared one replaced the list meanwhile: it stays.
                if (it.searchList?.isLoadingMore != true) return@update it
                it.copy(
                    searchList = model.copy(
                        items = model.items + result,
                        isLoadingMore = false,
                        hasMore = result.isNotEmpty(),
                    ),
                )
            }
        }
    }

    private fun stopScreenTracking() {
        ScreenTracker.stopTracking()
    }

    private fun searchTopics(text: String) {
        // The loading flag goes up at once, and the previous job is cancelled. Typing "a" and then
        // "ab" quickly cancels the first job during its delay, so only "ab" is fetched, one second
        // after the last change.
        startSearchLoading()
        searchJob?.cancel()
        searchJob = null
        searchJob = viewModelScope.launch {
            // A blank query clears the search carousel right away, with no delay and no fetch.
            if (text.isBlank()) {
                setSearchResults(null)
                stopSearchLoading()
                return@launch
            }
            if (connectionManager.isOffline()) {
                stopSearchLoading()
                return@launch
            }
            // Debounce typing before searching.
            delay(1_000)
            val results = getTopicFeedForSearchUseCase(text)
            // If a newer query cancelled this job during the fetch, the results are dropped
            // instead of overwriting the newer state.
            ensureActive()
            setSearchResults(results)
            stopSearchLoading()
        }
    }

    private fun startScreenTracking(page: PageType) {
        ScreenTracker.startTracking(page)
    }

    private fun showLoading() {
        _uiState.update { it.copy(isLoading = true) }
    }

    private fun startSearchLoading() {
        _uiState.update { it.copy(isSearchLoading = true) }
    }

    private suspend fun trackView(page: PageType) {
        trackPageViewUseCase(page)
    }

    private fun applyFavorites(favorites: List<*>) {
        val currentState = _uiState.value
        // Only carousels that exist are passed to FavoriteUpdater, and null models are skipped.
        // The state is read once, and no new state value is emitted here.
        currentState.popularWeeklyTopics?.items?.let { items ->
            FavoriteUpdater.update(items, favorites)
        }
        currentState.searchList?.items?.let { items ->
            FavoriteUpdater.update(items, favorites)
        }
    }

    private fun setSearchResults(carouselModel: CarouselModel?) {
        _uiState.update {
            // Every new result resets scrollPosition, so fresh results start from the default
            // position. A null model removes the search carousel.
            it.copy(searchList = carouselModel, scrollPosition = ScrollPosition())
        }
    }

    private fun clearSearch() {
        // A search still waiting or fetching would bring its results back.
        searchJob?.cancel()
        // The cancelled job will not reach its own stopSearchLoading, so the flag is cleared here.
        stopSearchLoading()
        _uiState.update {
            it.copy(searchQuery = "", searchList = null)
        }
    }

    fun handleEvent(event: TopicsOverviewEvent) {
        // This is the only public entry point. ScreenStarted records a PRODUCT_KEYWORDS page view
        // and then starts screen tracking, ScreenStopped ends tracking, and the search and paging
        // events go to their handlers.
        when (event) {
            TopicsOverviewEvent.ClearSearch -> clearSearch()
            TopicsOverviewEvent.ScreenStarted -> onScreenStarted()
            TopicsOverviewEvent.ScreenStopped -> stopScreenTracking()
            is TopicsOverviewEvent.SearchQueryChanged -> updateSearchQuery(event.query)
            is TopicsOverviewEvent.LoadMore -> loadMore(event.carouselId)
        }
    }
}
