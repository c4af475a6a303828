/*
 * Drives the category overview screen: it loads categories with their flyers, turns each category
 * into a feed row, and pages more flyers into a row when the screen reports that row as visible.
 * On creation it starts collectors for connection events, favorites and flyer states side by side,
 * then suspends on the settings flow so the selection in the state follows the app settings. A
 * category load that runs offline or gets no result stays pending and is retried on the next
 * connection event. Each feed's alias is a fixed prefix plus its category id, and the paging path
 * reads the id back from it. Screen and click events go to analytics.
 */
package nl.brabetor.app.feature.category.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import unnamed.AnalyticsTracker
import unnamed.AppSettingsRepository
import unnamed.CategoryOverviewEvent
import unnamed.CategoryOverviewUiState
import unnamed.ClickTarget
import nl.brabetor.app.core.network.ConnectionManager
import unnamed.FavoriteFlagUpdater
import unnamed.FavoriteRepository
import unnamed.FlyerFeed
import unnamed.FlyerRepository
import unnamed.FlyerStateUpdater
import unnamed.GetCategoriesWithFlyersUseCase
import unnamed.GetFlyersFeedUseCase
import unnamed.GetFlyersUseCase
import unnamed.Screen
import unnamed.Selection
import unnamed.TrackPageViewUseCase

/**
 * Takes its data sources and use cases through the constructor and publishes one immutable UI
 * state, replaced through copy on each change.
 */
class CategoryOverviewScreenViewModel(
    private val getCategoriesWithFlyersUseCase: GetCategoriesWithFlyersUseCase,
    private val getFlyersFeedUseCase: GetFlyersFeedUseCase,
    private val getFlyersUseCase: GetFlyersUseCase,
    private val appSettingsRepository: AppSettingsRepository,
    private val favoriteRepository: FavoriteRepository,
    private val connectionManager: ConnectionManager,
    private val flyerRepository: FlyerRepository,
    private val trackPageViewUseCase: TrackPageViewUseCase
) : ViewModel() {

    private val mutableState = MutableStateFlow(CategoryOverviewUiState())
    /** StateFlow of the screen state. */
    val state: StateFlow<CategoryOverviewUiState> = mutableState.asStateFlow()

    /**
     * Selection seen by the last reload check; it starts null, so the first check reloads unless
     * the current selection is also null.
     */
    private var lastSelection: Selection? = null
    /**
     * Starts true, so the first connection event runs the initial category load even though
     * nothing has been requested yet.
     */
    private var pendingCategoryLoad = true

    /**
     * The three inner launches run in parallel; observeSettings is called last because it suspends
     * the outer coroutine for as long as settings keep emitting.
     */
    init {
        viewModelScope.launch {
            launch {
                observeConnection()
            }

            launch {
                // collectLatest cancels an unfinished handler when a newer list arrives, so only
                // the latest favorites are applied.
                favoriteRepository.favorites().collectLatest { favorites ->
                    setFavorites(favorites)
                }
            }

            launch {
                flyerRepository.flyerStates().collectLatest { flyerStates ->
                    setFlyerStates(flyerStates)
                }
            }

            // Collect selection changes from the settings repository
            observeSettings()
        }
    }

    /** Loads the categories with their flyers and builds a feed row for each category. */
    private fun loadCategories() {
        // An offline return marks the load as pending, so a later connection event still loads.
        if (connectionManager.isOffline()) {
            // Returning here keeps the flag set, so observeConnection loads again on the next
            // connection event.
            pendingCategoryLoad = true
            return
        }
        viewModelScope.launch {
            showLoading()
            val categories = getCategoriesWithFlyersUseCase()
            // A null result from the use case gives no rows and leaves categories null in the
            // state.
            val categoryRows = categories?.map { category ->
                FlyerFeed(
                    alias = CATEGORY_ALIAS_PREFIX + category.id,
                    name = category.name,
                    total = Int.MAX_VALUE,
                    image = category.image,
                    flyers = category.flyers ?: emptyList()
                )
            } ?: emptyList()

            mutableState.update {
                it.copy(categories = categories, feeds = categoryRows)
            }
            hideLoading()
            // Only a null result keeps the load pending; an empty list counts as loaded.
            pendingCategoryLoad = categories == null
        }
    }

    /**
     * Ids of the flyers that came embedded with the category in the last load, or an empty list
     * when the category is unknown.
     */
    private fun categoryItemIds(categoryId: Int): List<Int> {
        return state.value.categories
            ?.firstOrNull { category -> category.id == categoryId }
            ?.flyers
            ?.map { flyer -> flyer.id }
            ?: emptyList()
    }

    /** Reloads the categories when the selection has changed since the last load. */
    fun onSelectionChanged() {
        // The selection check runs first and records the current selection, so calling this twice
        // with no change reloads only once.
        if (refreshIfSelectionChanged()) {
            loadCategories()
        }
    }

    /** Loads more flyers for a category feed. */
    fun onFeedVisible(feed: FlyerFeed) {
        if (!connectionManager.isOnline()) {
            return
        }
        // Guards against a second request for a row that is still loading and against paging a row
        // that has run out.
        if (!feed.isLoading && feed.hasMore) {
            // A feed whose alias has no number after the prefix is silently ignored.
            val categoryId = feed.alias
                .removePrefix(CATEGORY_ALIAS_PREFIX)
                .toIntOrNull()
                ?: return

            val feedIds = categoryItemIds(categoryId)
            // A category with fewer than 10 embedded flyers is treated as complete and is never
            // paged.
            if (feedIds.size < MIN_FLYERS_FOR_PAGING) {
                feed.hasMore = false
                return
            }

            // loadCategories creates each row with Int.MAX_VALUE as total, which marks a row whose
            // first page has not been fetched yet.
            if (feed.total == Int.MAX_VALUE) {
                setFlyersWithFeed(feed, categoryId, feedIds)
            } else {
                loadMoreFlyers(feed, categoryId, feedIds)
            }
        }
    }

    /** Loads the next page of flyers into the given feed. */
    private fun loadMoreFlyers(feed: FlyerFeed, categoryId: Int, feedIds: List<Int>) {
        viewModelScope.launch {
            feed.isLoading = true
            // The offset counts only flyers fetched beyond the embedded ones: a row holding 10
            // embedded plus 20 fetched flyers asks from offset 20, and the embedded ids are
            // excluded from the result.
            val loaded = getFlyersUseCase(
                offset = feed.flyers.size - feedIds.size,
                categoryIds = listOf(categoryId),
                excludedIds = feedIds
            )
            val newItems = feed.flyers + loaded
            feed.flyers = newItems
            feed.isLoading = false
            // This path changes the feed object in place instead of emitting a new state copy.
            feed.hasMore = loaded.isNotEmpty() && newItems.size < feed.total
        }
    }

    /** Loads the first page of flyers for a feed and replaces the feed in the state. */
    private fun setFlyersWithFeed(feed: FlyerFeed, categoryId: Int, feedIds: List<Int>) {
        // The flag is set before launching, so a repeated visibility call before the coroutine
        // runs is rejected by the isLoading check.
        feed.isLoading = true
        viewModelScope.launch {
            val response = getFlyersFeedUseCase(
                categoryIds = listOf(categoryId),
                excludedIds = feedIds
            )
            // On a null response only the loading flag is reset; the total stays Int.MAX_VALUE, so
            // the next visibility call retries the first page.
            if (response == null) {
                feed.isLoading = false
                return@launch
            }

            // Only the row with the same alias is replaced; every other row is kept as it is.
            mutableState.update { current ->
                val newFeeds = current.feeds.map { item ->
                    if (item.alias != feed.alias) return@map item
                    val loaded = response.flyers
                    // The check uses the response total, while the stored total adds the embedded
                    // count: 12 embedded flyers and a response total of 50 give a stored total of
                    // 62.
                    val canLoadMore = loaded.isNotEmpty() &&
                        loaded.size < response.total
                    val newItems = item.flyers + response.flyers

                    item.copy(
                        total = response.total + feedIds.size,
                        flyers = newItems,
                        isLoading = false,
                        hasMore = canLoadMore
                    )
                }
                current.copy(feeds = newFeeds)
            }
        }
    }

    /**
     * Hands each row's flyers and the favorite ids to the updater; the state flow itself gets no
     * new value here.
     */
    private fun setFavorites(favorites: List<Int>) {
        for (feed in mutableState.value.feeds) {
            FavoriteFlagUpdater.update(feed.flyers, favorites)
        }
    }

    /**
     * Same pattern as setFavorites, with the flyer state map instead of favorite ids.
     */
    private fun setFlyerStates(flyerStates: Map<String, Any>) {
        for (feed in mutableState.value.feeds) {
            FlyerStateUpdater.update(feed.flyers, flyerStates)
        }
    }

    /**
     * Suspends for as long as the settings flow emits, which is why init calls it last.
     */
    private suspend fun observeSettings() {
        appSettingsRepository.settings().collectLatest { settings ->
            setSelection(settings.selection)
        }
    }

    /** Retries a failed category load whenever the connection manager signals. */
    private suspend fun observeConnection() {
        // Every emitted event is a trigger, whatever its value; nothing is loaded once the flag
        // has been cleared.
        connectionManager.connectionEvents().collect {
            if (pendingCategoryLoad) {
                loadCategories()
            }
        }
    }

    private fun showLoading() {
        mutableState.update {
            it.copy(isLoading = true)
        }
    }

    private fun hideLoading() {
        mutableState.update {
            it.copy(isLoading = false)
        }
    }

    /** Stores the selection from the app settings in the state. */
    private fun setSelection(selection: Selection) {
        mutableState.update {
            it.copy(
                selection = selection
            )
        }
    }

    private fun refreshIfSelectionChanged(): Boolean {
        val current = state.value.selection
        // Equality here uses Selection's equals, so an equal but new selection object does not
        // cause a reload.
        if (lastSelection == current) return false
        lastSelection = current
        return true
    }

    private suspend fun trackPage(screen: Screen) {
        trackPageViewUseCase(screen)
    }

    private fun trackScreen(screen: Screen) {
        AnalyticsTracker.trackScreenView(screen)
    }

    /**
     * The page view is tracked through the suspending use case first, and the screen view only
     * after that call returns.
     */
    private fun trackCategoriesPage() {
        viewModelScope.launch {
            val screen = Screen.CATEGORIES
            trackPage(screen)
            trackScreen(screen)
        }
    }

    private fun trackCategoryRowItem() {
        AnalyticsTracker.trackClick(ClickTarget.CATEGORY_ROW_ITEM.key)
    }

    private fun trackCategoryRow(index: Int) {
        AnalyticsTracker.trackCategoryClick(index)
    }

    /**
     * Maps each UI event to its analytics call; none of these events changes the state.
     */
    fun onEvent(event: CategoryOverviewEvent) {
        when (event) {
            CategoryOverviewEvent.ScreenViewed -> trackCategoriesPage()
            CategoryOverviewEvent.RowItemClicked -> trackCategoryRowItem()
            is CategoryOverviewEvent.CategoryClicked -> trackCategoryRow(event.position)
        }
    }

    companion object {
        // Category feeds carry the category id behind this prefix in their alias
        private const val CATEGORY_ALIAS_PREFIX = "fixed_category_alias"
        /**
         * Compared against the number of flyers embedded with a category, not against the flyers
         * already in its row.
         */
        private const val MIN_FLYERS_FOR_PAGING = 10
    }
}
