/*
 * Runs the favorites screen: it loads followed stores and topics with their offers, store
 * suggestions and a popular-topics feed, and publishes them all as one FavoritesUiState through
 * uiState. The init block starts long-lived collectors for connectivity, the saved filter,
 * followed store and topic ids, the shopping list, saved offers and flyer states. The follow
 * collectors narrow the current state, and the others sync item state, re-sort rows or start
 * loads. Loaders run side by side under coroutineScope, each writes only its own fields, and each
 * then recomputes canLoadMore, which blocks further full loads once every section is present. UI
 * actions arrive through onEvent and become analytics calls, edit-mode switches, section changes
 * or paging of a single row.
 */
package nl.brabetor.app.feature.favorite.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import unnamed.AnalyticsTracker
import unnamed.AppSettingsRepository
import unnamed.ClickElement
import nl.brabetor.app.core.network.ConnectionManager
import unnamed.EditModeState
import unnamed.FavoriteItem
import unnamed.FavoriteMappers
import unnamed.FavoriteRepository
import unnamed.FavoriteStore
import unnamed.FavoriteStoreId
import unnamed.FavoriteTopicId
import unnamed.FavoriteTopicRow
import unnamed.FavoriteType
import unnamed.FavoritesFilter
import unnamed.FavoritesScreenEvent
import unnamed.FavoritesSection
import unnamed.FavoritesUiState
import unnamed.FeedKey
import unnamed.FlyerRepository
import unnamed.GetFavoriteStoreSuggestionsUseCase
import unnamed.GetFavoriteStoresUseCase
import unnamed.GetFavoriteTopicsUseCase
import unnamed.GetOffersForStoreUseCase
import unnamed.GetOffersForTopicUseCase
import unnamed.GetPopularTopicsFeedUseCase
import unnamed.GetPopularTopicsUseCase
import unnamed.ItemStateSync
import unnamed.KeyStateSync
import unnamed.Localization
import unnamed.OfferItem
import unnamed.OfferRepository
import unnamed.PagingLoader
import unnamed.PagingState
import unnamed.PopularTopic
import unnamed.RefreshAllOffersUseCase
import unnamed.ScreenName
import unnamed.SectionState
import unnamed.SectionType
import unnamed.ShoppingListRepository
import unnamed.SortOption
import unnamed.SortOrder
import unnamed.StoreRow
import unnamed.StoreSuggestion
import unnamed.StringKey
import unnamed.TopicItem
import unnamed.TrackPageViewUseCase

class FavoritesScreenViewModel(
    private val connectionManager: ConnectionManager,
    private val getFavoriteStoresUseCase: GetFavoriteStoresUseCase,
    private val getFavoriteTopicsUseCase: GetFavoriteTopicsUseCase,
    private val getFavoriteStoreSuggestions: GetFavoriteStoreSuggestionsUseCase,
    private val getPopularTopicsFeedUseCase: GetPopularTopicsFeedUseCase,
    private val getPopularTopicsUseCase: GetPopularTopicsUseCase,
    private val getOffersForStoreUseCase: GetOffersForStoreUseCase,
    private val getOffersForTopicUseCase: GetOffersForTopicUseCase,
    private val shoppingListRepository: ShoppingListRepository,
    private val appSettingsRepository: AppSettingsRepository,
    private val offerRepository: OfferRepository,
    private val favoriteRepository: FavoriteRepository,
    private val flyerRepository: FlyerRepository,
    private val trackPageViewUseCase: TrackPageViewUseCase,
    private val refreshAllOffersUseCase: RefreshAllOffersUseCase
) : ViewModel() {

    /**
     * requestedFilter takes every filter the settings flow emits, while appliedFilter keeps the
     * one that last passed the change check in updateSelectedFilter.
     */
    private var appliedFilter: FavoritesFilter? = null
    private var requestedFilter: FavoritesFilter? = null

    /**
     * Loaders change state through update with copy, touching only their own fields, so two
     * loaders running at once don't wipe each other's sections.
     */
    private val _uiState = MutableStateFlow(FavoritesUiState())
    val uiState: StateFlow<FavoritesUiState> = _uiState.asStateFlow()

    /**
     * receiveAsFlow hands each event to a single collector, and a send on this default rendezvous
     * channel suspends until a collector takes it.
     */
    private val _eventChannel = Channel<FavoritesScreenEvent>()
    val eventFlow = _eventChannel.receiveAsFlow()

    /**
     * Full, unfiltered suggestions from the last load, kept so applyFavoriteStoreFilter can
     * restore a store's suggestion once it is no longer followed.
     */
    private var storeSuggestions = emptyList<StoreSuggestion>()

    /**
     * Grows with every popular-topics feed load and every suggestion page. Its size is the offset
     * for the next page in fetchTopicSuggestions, and applyFavoriteTopicFilter rebuilds the
     * suggested section from it.
     */
    private var favoriteTopics = emptyList<TopicItem>()

    /**
     * Public read, private write. Only refreshCanLoadMore sets it, and it turns false only when
     * the isLoading flag is set and all four sections are non-null.
     */
    var canLoadMore = true
        private set

    init {
        viewModelScope.launch {
            // Each collector runs in its own child coroutine, so a slow or suspended flow doesn't
            // hold up the others.
            launch { observeConnection() }
            launch { appSettingsRepository.favoritesFilter().collect { updateSelectedFilter(it) } }
            // The filter is applied before the reload so the rows narrow at once. collectLatest
            // cancels a reload that is still running when a newer id list arrives.
            launch { favoriteRepository.favoriteStoreIdsFlow().collectLatest { applyFavoriteStoreFilter(it); reloadAfterFollowChange { applyFavoriteStoreFilter(it) } } }
            launch { favoriteRepository.favoriteTopicIdsFlow().collectLatest { applyFavoriteTopicFilter(it); reloadAfterFollowChange { applyFavoriteTopicFilter(it) } } }
            // Shopping-list changes sync item state into the store rows and filters and re-sort
            // them.
            launch { shoppingListRepository.shoppingListItems().collect { refreshFavoriteItems(it) } }
            launch { offerRepository.savedOffers().collect { collectFavoriteIds(it) } }
            launch { flyerRepository.flyerStates().collect { putFavoriteKeys(it) } }
        }
    }

    // A store or topic followed or unfollowed after the tab has fully loaded reloads the rows; dropped while offline
    private suspend fun reloadAfterFollowChange(applyFilter: () -> Unit) {
        // Example: canLoadMore is true while any section is still null, so an early follow change
        // only narrows rows through applyFilter and doesn't start a second load.
        if (canLoadMore || !connectionManager.isConnected()) return
        updateSelectionMode(true)
        // A newer list cancels this block; selection mode still ends.
        try {
            refreshAllOffers()
            applyFilter()
        } finally {
            updateSelectionMode(false)
        }
    }

    /**
     * Example: isLoading true with storeFilters, topicSection and storeSuggestions set but
     * suggestedTopicsSection still null gives true. Only all four non-null together with isLoading
     * true give false.
     */
    private fun refreshCanLoadMore() {
        val state = _uiState.value
        canLoadMore = !isLoading()
                || state.storeFilters == null || state.topicSection == null
                || state.storeSuggestions == null || state.suggestedTopicsSection == null
    }

    /**
     * Handles screen events from the favorites UI.
     */
    fun onEvent(event: FavoritesScreenEvent) {
        // The two LoadMore events page a single row. LoadMoreSection goes through onKeywordAction,
        // which also serves the stores section and the suggested-topics section.
        when (event) {
            is FavoritesScreenEvent.AddTopicButtonClicked -> trackAddButton(true)
            is FavoritesScreenEvent.AddStoreButtonClicked -> trackAddButton(true)
            is FavoritesScreenEvent.AddStoreIconClicked -> trackAddButton(false)
            is FavoritesScreenEvent.AddTopicIconClicked -> trackAddButton(false)
            is FavoritesScreenEvent.StoresClicked -> trackStoresRow(event.position)
            FavoritesScreenEvent.StoreRowClicked -> trackStoreProfileRow()
            FavoritesScreenEvent.KeywordRowClicked -> trackKeywordProfileRow()
            FavoritesScreenEvent.PopularStoresClicked -> trackPopularStores()
            FavoritesScreenEvent.ScreenShown -> emitNavigationEvent()
            FavoritesScreenEvent.EditDoneClicked -> endEditMode()
            FavoritesScreenEvent.EditClicked -> startEditMode()
            FavoritesScreenEvent.Refresh -> reloadFavorites()
            is FavoritesScreenEvent.LoadMoreSection -> onKeywordAction(event.id)
            is FavoritesScreenEvent.LoadMoreStore -> onStoreClicked(event.id)
            is FavoritesScreenEvent.SectionSelected -> onSectionChanged(event.section)
        }
    }

    /**
     * true marks the text button and false the icon, and each maps to its own click element.
     */
    private fun trackAddButton(source: Boolean) {
        trackRowEvent(if (source) ClickElement.ADD_BTN else ClickElement.ADD_ICON)
    }

    /**
     * The row position goes to the tracker along with the STORES key.
     */
    private fun trackStoresRow(count: Int) {
        AnalyticsTracker.trackClick(ClickElement.STORES.key, count)
    }

    private fun trackStoreProfileRow() {
        trackRowEvent(ClickElement.STORE_ROW_PROFILE_FAVORITES)
    }

    private fun trackKeywordProfileRow() {
        trackRowEvent(ClickElement.KEYWORD_ROW_PROFILE_FAVORITES)
    }

    private fun trackPopularStores() {
        trackRowEvent(ClickElement.POPULAR_STORES)
    }

    private fun trackRowEvent(event: ClickElement) {
        AnalyticsTracker.trackClick(event.key)
    }

    /**
     * Both edit-mode switches write isEditing and the shared EditModeState together, so the two
     * never disagree. reloadFavorites checks isEditing and skips while it is set.
     */
    private fun endEditMode() {
        _uiState.update { state ->
            state.copy(isEditing = false)
        }
        // EditModeState is switched together with isEditing.
        EditModeState.setActive(false)
    }

    private fun startEditMode() {
        _uiState.update { state ->
            state.copy(isEditing = true)
        }
        EditModeState.setActive(true)
    }

    /**
     * The section is updated before emitNavigationEvent, which reads selectedSection inside its
     * coroutine, so the page view is tracked under the newly chosen section.
     */
    private fun onSectionChanged(section: FavoritesSection) {
        val event = when (section) {
            FavoritesSection.STORES -> ClickElement.HEADER_STORES.key
            FavoritesSection.TOPICS -> ClickElement.HEADER_TOPICS.key
        }
        AnalyticsTracker.trackClick(event)
        _uiState.update { state ->
            state.copy(selectedSection = section)
        }
        emitNavigationEvent()
    }

    /**
     * In the code shown this flag is only set to true, at the end of loadFavorites, so it reads
     * true once a first load has finished.
     */
    private fun isLoading(): Boolean {
        return _uiState.value.isLoading
    }

    /**
     * Stores the latest [updatedFilter] and reloads favorites when it differs
     * from the filter that was last applied.
     */
    private fun updateSelectedFilter(updatedFilter: FavoritesFilter) {
        // appliedFilter is recorded before reloadFavorites runs, even when that call returns
        // early, so the same filter emitted again doesn't trigger a reload later.
        requestedFilter = updatedFilter
        if (appliedFilter != updatedFilter) {
            appliedFilter = updatedFilter
            reloadFavorites()
        }
    }

    // Reloads favorites whenever the connection manager reports a connectivity event.
    private suspend fun observeConnection() {
        // Each event loads only while canLoadMore holds, and loadFavorites checks offline mode and
        // canLoadMore again itself.
        connectionManager.connectionEvents().collect {
            if (canLoadMore) {
                loadFavorites()
            }
        }
    }

    private suspend fun refreshPopularItems() {
        // coroutineScope waits for both children, and if one fails the other is cancelled and the
        // failure goes to the caller.
        coroutineScope {
            val topicsJob = launch { loadFavoriteStoreSuggestions() }
            val suggestionsJob = launch { loadPopularTopicsFeed() }
            topicsJob.join()
            suggestionsJob.join()
        }
    }

    private suspend fun refreshAllOffers() {
        // Stores and topics load at the same time, and each writes its own fields once it
        // finishes.
        coroutineScope {
            val storesJob = launch { loadFavoriteStores() }
            val topicsJob = launch { loadFavoriteTopics() }
            storesJob.join()
            topicsJob.join()
        }
    }

    /**
     * Called from outside. It returns while the isLoading flag is set, and loadFavorites runs
     * without reset, so it also stops once canLoadMore is false.
     */
    fun loadFavoritesIfNeeded() {
        if (isLoading()) return
        viewModelScope.launch {
            loadFavorites()
        }
    }

    fun reloadFavorites() {
        if (_uiState.value.isEditing) return
        // Returns while isEditing is set or while isLoading is false; isLoading is only set at
        // the end of loadFavorites, so a reload runs only after a first load has finished.
        if (!isLoading()) return
        viewModelScope.launch {
            // searchActive brackets the reload so the UI can show that a refresh is running.
            updateSearchActive(true)
            // reset is true so the load runs even after canLoadMore has turned false.
            loadFavorites(true)
            // Runs after the load because the rows kept from before still hold their old paging
            // state, and resetting it makes row paging start over.
            clearExpandedItems()
            updateSearchActive(false)
        }
    }

    private fun clearExpandedItems() {
        // A null list stays null here, so sections that never loaded aren't turned into empty
        // lists.
        _uiState.update { state ->
            val stores = state.favoriteStores?.map {
                it.copy(pagingState = PagingState())
            }
            val topics = state.favoriteTopics?.map { item ->
                item.copy(section = item.section.copy(pagingState = PagingState()))
            }
            state.copy(favoriteStores = stores, favoriteTopics = topics)
        }
    }

    private fun updateSearchActive(active: Boolean) {
        _uiState.update { state ->
            state.copy(searchActive = active)
        }
    }

    private fun updateSelectionMode(active: Boolean) {
        _uiState.update { state ->
            state.copy(selectionMode = active)
        }
    }

    private fun emitNavigationEvent() {
        viewModelScope.launch {
            // The page view and the screen tracker both get the same screen name, chosen from the
            // section selected when the coroutine runs.
            val str = if (_uiState.value.selectedSection == FavoritesSection.STORES) ScreenName.FAVORITES_STORES else ScreenName.FAVORITES_PRODUCT_KEYWORDS
            trackPageViewUseCase(str)
            AnalyticsTracker.trackScreen(str)
        }
    }

    private suspend fun loadFavorites(reset: Boolean = false) {
        // Offline mode stops every load, even a reset. Otherwise a non-reset call stops once
        // canLoadMore is false.
        if (connectionManager.isOfflineMode()) return
        if (!canLoadMore && !reset) return
        updateSelectionMode(true)
        coroutineScope {
            val savedJobs = listOf(
                launch { refreshAllOffers() },
                launch { refreshPopularItems() },
            )
            // Only the offers job is joined before the flag is set, but coroutineScope still waits
            // for the popular-items job before loadFavorites returns.
            savedJobs[0].join()
            _uiState.update { state ->
                state.copy(isLoading = true)
            }
            // With the flag now set, canLoadMore turns false if all four sections are already
            // filled.
            refreshCanLoadMore()
        }
    }

    private fun onStoreClicked(id: String) {
        // Nothing happens offline or when no loaded store row has this id.
        if (!connectionManager.isConnected()) return
        val storeItem = _uiState.value.favoriteStores?.firstOrNull { it.id == id }
        storeItem?.let {
            viewModelScope.launch { fetchOffersForStore(id) }
        }
    }

    private fun onKeywordAction(id: String) {
        if (!connectionManager.isConnected()) return
        // The section is read before launch, while the suggested-section id is read inside the
        // coroutine.
        val section = _uiState.value.selectedSection
        viewModelScope.launch {
            // In the stores section the id always names a store. Otherwise the suggested-topics id
            // pages suggestions, and any other id pages the matching topic row.
            when {
                section == FavoritesSection.STORES -> fetchOffersForStore(id)
                id == _uiState.value.suggestedTopicsSection?.id -> fetchTopicSuggestions()
                else -> fetchOffersForTopic(id)
            }
        }
    }

    /**
     * Example: followed ids [1, 2] with store filters [1, 2, 3] keep [1, 2]. Cached suggestions
     * [2, 4] then drop 2, giving [4].
     */
    private fun applyFavoriteStoreFilter(favoriteStores: List<FavoriteStoreId>) {
        _uiState.update { state ->
            val allStoreFilters =
                state.storeFilters?.filter { sf -> favoriteStores.any { it.storeId == sf.id } }
            val allFavoriteStores =
                state.favoriteStores?.filter { fs -> favoriteStores.any { it.storeId == fs.storeId } }
            // Uses the cached unfiltered suggestions, so a store that is no longer followed shows
            // up again; a null or empty filter list keeps every suggestion. Suggestions not loaded yet stay null.
            val updatedStoreSuggestions =
                storeSuggestions.filter { sf -> allStoreFilters.isNullOrEmpty() || allStoreFilters.none { it.id == sf.storeId } }
            state.copy(
                storeFilters = allStoreFilters,
                favoriteStores = allFavoriteStores,
                storeSuggestions = state.storeSuggestions?.let { updatedStoreSuggestions }
            )
        }
    }

    /**
     * The parameter shadows the field of the same name. The field, the cached topic list, is
     * reached through this@FavoritesScreenViewModel.
     */
    private fun applyFavoriteTopicFilter(favoriteTopics: List<FavoriteTopicId>) {
        _uiState.update { state ->
            val mFavoriteTopics =
                state.favoriteTopics?.filter { ft -> favoriteTopics.any { it.topicId == ft.topic.id } }
            val mTopicSection =
                state.topicSection?.run {
                    // Entries that aren't TopicItem are dropped from the topic section, along with
                    // topics no longer followed.
                    items.filterIsInstance<TopicItem>().filter { stu -> favoriteTopics.any { it.topicId == stu.id } }
                        .let { ordered -> copy(items = ordered) }
                }
            val mSuggestedTopicsSection =
                state.suggestedTopicsSection?.run {
                    val topics = this@FavoritesScreenViewModel.favoriteTopics
                    // Suggestions are rebuilt from the whole cache, so a topic that is no longer
                    // followed shows up again as a suggestion.
                    copy(items = topics.filter { topic -> favoriteTopics.none { it.topicId == topic.id } })
                }
            state.copy(
                topicSection = mTopicSection,
                favoriteTopics = mFavoriteTopics,
                suggestedTopicsSection = mSuggestedTopicsSection
            )
        }
    }

    private fun refreshFavoriteItems(filteredItems: List<OfferItem>) {
        // Each store row's items and each store filter's items are synced against the shopping
        // list through ItemStateSync before both lists are re-sorted.
        _uiState.value.favoriteStores?.forEach { favoriteStore ->
            val tItems = FavoriteMappers.toOfferItems(favoriteStore.items)
            ItemStateSync.syncItems(tItems, filteredItems)
        }
        _uiState.value.storeFilters?.forEach { storeFilter ->
            val tItems = storeFilter.items
            ItemStateSync.syncItems(tItems, filteredItems)
        }
        // The sorts use the state read at the start of this method, and the update below writes
        // those sorted lists back over both fields.
        val mFavoriteStores = _uiState.value.favoriteStores?.let {
            sortStores(it)
        }
        val mStoreFilters = _uiState.value.storeFilters?.let {
            sortStoreFilters(it)
        }
        _uiState.update { state ->
            state.copy(storeFilters = mStoreFilters, favoriteStores = mFavoriteStores)
        }
    }

    private fun collectFavoriteIds(ensureFavoriteIds: MutableList<Any>) {
        // Nothing is written back to _uiState here. Any effect comes from ItemStateSync.syncKeys
        // acting on the keys of the store offers and topic items.
        val state = _uiState.value
        state.favoriteStores?.forEach { favoriteStore ->
            val tItemKeys = FavoriteMappers.toOfferKeys(favoriteStore.offers)
            ItemStateSync.syncKeys(tItemKeys, ensureFavoriteIds)
        }
        state.favoriteTopics?.forEach { favoriteTopic ->
            val tItemKeys = FavoriteMappers.toOfferKeys(favoriteTopic.section.items)
            ItemStateSync.syncKeys(tItemKeys, ensureFavoriteIds)
        }
    }

    private fun putFavoriteKeys(ensureFavoriteKeys: MutableMap<String, Any>) {
        // Same walk as collectFavoriteIds, but over flyer states through KeyStateSync. _uiState
        // isn't written here either.
        val state = _uiState.value
        state.favoriteStores?.forEach { favoriteStore ->
            val tItemKeys = FavoriteMappers.toOfferKeys(favoriteStore.offers)
            KeyStateSync.syncKeys(tItemKeys, ensureFavoriteKeys)
        }
        state.favoriteTopics?.forEach { favoriteTopic ->
            val tItemKeys = FavoriteMappers.toOfferKeys(favoriteTopic.section.items)
            KeyStateSync.syncKeys(tItemKeys, ensureFavoriteKeys)
        }
    }

    private suspend fun fetchOffersForStore(tag: String) {
        // Example: tag "42" with 20 offers loaded calls getOffersForStoreUseCase(42, 20, sortBy =
        // the newest-promo key). A tag that isn't a number uses store id 0.
        val item = _uiState.value.favoriteStores?.firstOrNull { it.id == tag } ?: return
        PagingLoader.loadNextPage(item) {
            val currentKey = tag.toIntOrNull() ?: 0
            val currentCount = item.offers.size
            val selectedSort = SortOption.PROMO_NEWEST_LATEST_MODIFIED.key
            getOffersForStoreUseCase(currentKey, currentCount, sortBy = selectedSort)
        }
    }

    private suspend fun fetchOffersForTopic(tag: String) {
        // Rows are matched on their section id. The offset is the count of items the section
        // already holds, and the search query is empty.
        val item = _uiState.value.favoriteTopics?.firstOrNull { it.section.id == tag } ?: return
        PagingLoader.loadNextPage(item.section) {
            val currentKey = tag.toIntOrNull() ?: 0
            val currentCount = item.section.allItems.size
            getOffersForTopicUseCase(currentKey, currentCount, searchQuery = "")
        }
    }

    /**
     * Example: with 10 cached topics the page is fetched at offset 10. If it returns 5 topics, 2
     * of them followed, the cache grows to 15 and the section gets the other 3.
     */
    private suspend fun fetchTopicSuggestions() {
        val item = _uiState.value.suggestedTopicsSection ?: return
        PagingLoader.loadNextPage(item) {
            val favoriteTopicIds = favoriteRepository.getFavoriteTopicIds()
            getPopularTopicsUseCase(favoriteTopics.size)?.filterIsInstance<TopicItem>()
                .let { list ->
                    favoriteTopics = favoriteTopics + (list ?: emptyList())
                    list?.filter { topic -> favoriteTopicIds.none { it.topicId == topic.id } } ?: emptyList()
                }
        }
    }

    private suspend fun loadFavoriteStores() {
        // Example: existing rows for stores 1 and 2 and fetched stores 2 and 3 keep row 2 as it
        // was, with its loaded offers and paging, and build a new row only for store 3.
        val oldFavoriteStores = getFavoriteStoresUseCase(withOffers = true, forceRefresh = true) ?: emptyList()
        val allFavoriteStores = _uiState.value.favoriteStores
        val collection =
            allFavoriteStores?.filter { efs -> oldFavoriteStores.any { it.id == efs.storeId } }
                ?: emptyList()
        val allStoreItems = oldFavoriteStores.filter { os -> collection.none { it.storeId == os.id } }
        val freshStoreItems = allStoreItems.map {
            // false sorts before true, so unseen items come first. Each new item is flagged as a
            // favorite-store item.
            val items = it.items.sortedWith(compareBy { item -> item.isSeen })
            items.forEach { item ->
                item.isFavoriteStoreItem = true
            }
            StoreRow(
                storeId = it.id,
                items = items,
                id = it.id.toString(),
                name = it.name,
                offerCount = it.offerCount ?: 0,
                clickElement = ClickElement.STORE_ROW_PROFILE_FAVORITES
            )
        }
        val allNewFavoriteStores = collection + freshStoreItems
        val allStores = sortStores(allNewFavoriteStores)
        // Store filters are built from the fetched list alone, not from the kept rows.
        val storeFilters = sortStoreFilters(oldFavoriteStores)
        _uiState.update { state ->
            state.copy(storeFilters = storeFilters, favoriteStores = allStores)
        }
        refreshCanLoadMore()
    }

    private fun sortStoreFilters(oldFavoriteStores: List<FavoriteStore>): List<FavoriteStore> {
        // Sets hasUnseenItems on the passed objects themselves before sorting, so callers see the
        // flag on their own list too.
        oldFavoriteStores.forEach {
            it.hasUnseenItems = it.items.any { item -> !item.isSeen }
        }
        return oldFavoriteStores.sortedWith(
            compareByDescending<FavoriteStore> { it.hasUnseenItems }.thenBy { it.name }
        )
    }

    /**
     * Example: row A with all items seen and row B with one unseen item order as B, A. Rows that
     * tie are ordered by storeId.
     */
    private fun sortStores(allNewFavoriteStores: List<StoreRow>): List<StoreRow> {
        val mStores = allNewFavoriteStores.map {
            it.copy(items = it.items.sortedWith(compareBy { item -> item.isSeen }))
        }
        return mStores.sortedWith(
            compareBy<StoreRow> { row -> row.items.all { it.isSeen } }.thenBy { it.storeId }
        )
    }

    private suspend fun loadFavoriteTopics() {
        // Each fetched topic is marked followed. A null result still produces a non-null but empty
        // topicSection and favoriteTopics.
        val oldFavoriteTopics = getFavoriteTopicsUseCase(true)
        oldFavoriteTopics?.forEach {
            it.isFollowed = true
        }
        val topicSection = SectionState(
            id = SectionType.FAVORITE_TOPIC.key,
            title = Localization.getString(StringKey.FOLLOWING_PRODUCT_KEYWORDS_AND_PRODUCTS),
            isExpanded = false,
            items = oldFavoriteTopics ?: emptyList()
        )
        // Rows for topics still followed are kept as they are, so their loaded offers survive. New
        // topics get a row whose section id is the topic id and whose count is the total count
        // from the offer page, or 0.
        val allFavoriteTopics = _uiState.value.favoriteTopics?.filter { eft ->
            oldFavoriteTopics?.any { it.id == eft.topic.id } == true
        } ?: emptyList()
        val displayedTopics = oldFavoriteTopics?.filter { oft ->
            allFavoriteTopics.none { eft -> eft.topic.id == oft.id }
        }?.map {
            val offerCount = it.offerPage?.totalCount ?: 0

            FavoriteTopicRow(
                it,
                SectionState(
                    id = it.id.toString(),
                    title = it.name,
                    count = offerCount,
                    isShown = true,
                    items = it.offerPage?.items ?: emptyList()
                )
            )
        } ?: emptyList()
        // Kept and new rows are merged and ordered by topic name.
        val allNewFavoriteTopics = allFavoriteTopics.plus(displayedTopics)
            .sortedWith(compareBy { it.topic.name })
        _uiState.update { state ->
            state.copy(
                topicSection = topicSection,
                favoriteTopics = allNewFavoriteTopics
            )
        }
        refreshCanLoadMore()
    }

    private suspend fun loadFavoriteStoreSuggestions() {
        val newStoreSuggestions = getFavoriteStoreSuggestions()
        val storeIds = favoriteRepository.getFavoriteStoreIds()
        // The unfiltered list is cached for applyFavoriteStoreFilter, and the state gets only
        // stores not already followed.
        storeSuggestions = newStoreSuggestions
        _uiState.update { state ->
            val updatedStoreSuggestions =
                newStoreSuggestions.filter { fss -> storeIds.none { it.storeId == fss.storeId } }
            state.copy(storeSuggestions = updatedStoreSuggestions)
        }
        refreshCanLoadMore()
    }

    private suspend fun loadPopularTopicsFeed() {
        // Returns once canLoadMore is false, so a reset reload after a full load leaves the
        // suggested-topics section as it is.
        if (!canLoadMore) return
        val topicsFeedSuggestions = getPopularTopicsFeedUseCase()
        val topicsIds = favoriteRepository.getFavoriteTopicIds()
        val popularTopics = topicsFeedSuggestions?.items
        // Every call appends the mapped feed items to the cache, which also sets the next offset
        // for fetchTopicSuggestions.
        favoriteTopics = favoriteTopics + (popularTopics?.let(FavoriteMappers::toTopicItems) ?: emptyList())
        val pt = popularTopics?.filterIsInstance<TopicItem>()
            ?.filter { fts ->
                topicsIds.none { it.topicId == fts.id }
            } ?: emptyList()
        _uiState.update { state ->
            state.copy(suggestedTopicsSection = topicsFeedSuggestions?.copy(items = pt))
        }
        refreshCanLoadMore()
    }


    fun loadFavoriteTopicsAndOffers() {
        // The topics load and the all-offers refresh run as sibling coroutines, and the call
        // returns without waiting.
        viewModelScope.launch {
            launch { loadFavoriteTopics() }
            launch { runRefreshAllOffersUseCase() }
        }
    }

    private suspend fun runRefreshAllOffersUseCase() {
        refreshAllOffersUseCase()
    }

    // Items that still have unread entries come first, then alphabetically by name.
    private suspend fun sortedFavoriteStores() =
        getFavoriteStoresUseCase().sortedWith(
            compareBy<FavoriteItem> { item -> item.entries.all { it.isRead } }
                .thenBy { it.name.lowercase() }
        )

    /**
     * isRead false sorts first, so unread suggestions lead.
     */
    private suspend fun sortedFavoriteStoreSuggestions() =
        getFavoriteStoreSuggestions().sortedBy { it.isRead }

    /**
     * Ordered by the topic's own order field, from low to high.
     */
    private suspend fun sortedFavoriteTopics() =
        getFavoriteTopicsUseCase().sortedBy { it.topic.order }

    /**
     * Highest score first, and ties are ordered by name without regard to case.
     */
    private suspend fun loadPopularTopics() =
        getPopularTopicsUseCase().sortedWith(
            compareByDescending<PopularTopic> { it.score }
                .thenBy { it.name.lowercase() }
        )

    /**
     * Rows and suggestions reload side by side without the canLoadMore check that loadFavorites
     * does.
     */
    fun reloadFavoriteStores() {
        viewModelScope.launch {
            launch { loadFavoriteStores() }
            launch { loadFavoriteStoreSuggestions() }
        }
    }

    /**
     * The feed half still returns early once canLoadMore is false.
     */
    fun reloadFavoriteTopics() {
        viewModelScope.launch {
            launch { loadFavoriteTopics() }
            launch { loadPopularTopicsFeed() }
        }
    }

    // Only fetches when the item reports offers but none have been loaded yet.
    fun loadMore(store: FavoriteItem, storeId: String) {
        // The fetched list is written onto the passed item, not into _uiState.
        viewModelScope.launch {
            // Inside this branch offers is empty, so the offset passed below is always 0. A
            // storeId that isn't a number falls back to id 0.
            if (store.offerCount > 0 && store.offers.isEmpty()) {
                store.offers = getOffersForStoreUseCase(
                    storeId.toIntOrNull() ?: 0,
                    store.offers.size,
                    sortOrder = SortOrder.PROMO_NEWEST_LATEST_MODIFIED.value,
                )
            }
        }
    }

    /**
     * Launches and returns at once, and paging then goes through the same fetch methods as
     * onKeywordAction.
     */
    fun load(
        id: String,
        type: FavoriteType? = null
    ) {
        viewModelScope.launch {
            // The popular-topics key is matched before type, so it wins whatever type is given.
            // Any other id with a null type loads nothing. The offers go into the row with that id.
            if (id == FeedKey.POPULAR_TOPICS.value) {
                fetchTopicSuggestions()
            } else if (type == FavoriteType.STORES) {
                fetchOffersForStore(id)
            } else if (type == FavoriteType.TOPICS) {
                fetchOffersForTopic(id)
            }
        }
    }

    private suspend fun loadPopularTopicsOffers() {
        // The key string goes through loadOffersForTopic, so a key that isn't a number becomes
        // topic id 0.
        loadOffersForTopic(FeedKey.POPULAR_TOPICS.value)
    }

    /**
     * Fetches the first page, offset 0, for a store id parsed from the string, where a string that
     * isn't a number gives 0.
     */
    private suspend fun loadOffersForStore(store: String) {
        getOffersForStoreUseCase(
            store.toIntOrNull() ?: 0,
            0,
            sortOrder = SortOrder.PROMO_NEWEST_LATEST_MODIFIED.value
        )
    }

    /**
     * First page of a topic's offers, with unread offers (isRead false) sorted first.
     */
    private suspend fun loadOffersForTopic(topic: String) =
        getOffersForTopicUseCase(
            offset = 0,
            topicId = topic.toIntOrNull() ?: 0,
            sortOrder = SortOrder.PROMO_NEWEST_LATEST_MODIFIED.value
        ).sortedBy { it.isRead }
}
