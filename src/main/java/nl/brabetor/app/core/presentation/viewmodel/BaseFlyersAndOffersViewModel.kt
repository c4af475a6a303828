/*
 * Holds the state of a screen with a flyers tab and an offers tab, exposed as one StateFlow. The
 * screen sets nav arguments and enables tabs first, because loadFirst skips disabled tabs and
 * every loader reads the stored page ids. First pages replace a tab's list, loadMore appends to
 * it, and a shared counter of running loads drives the loading flag. Subclasses supply the loaders
 * and can override tracking and page keys.
 */
package nl.brabetor.app.core.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import unnamed.ContentType
import unnamed.FeedPage
import unnamed.FeedType
import unnamed.PageItem
import unnamed.PageTracker
import unnamed.SourcePage

/**
 * Each tab keeps its own list, has-more flag and selected id. feedType names the tab being shown.
 */
data class FlyersAndOffersUiState(
    val title: String = "",
    val feedType: FeedType = FeedType.FLYERS,
    val flyers: List<PageItem> = emptyList(),
    val offers: List<PageItem> = emptyList(),
    val flyersEnabled: Boolean = false,
    val offersEnabled: Boolean = false,
    val isLoading: Boolean = false,
    val hasMoreFlyers: Boolean = true,
    val hasMoreOffers: Boolean = true,
    val selectedFlyerId: Int? = null,
    val selectedOfferId: Int? = null,
) {
    /**
     * FLYERS maps to FLYERS content, and every other feed type maps to OFFERS.
     */
    val contentType: ContentType get() = if (feedType == FeedType.FLYERS) ContentType.FLYERS else ContentType.OFFERS
}

/**
 * A screen with a flyers tab and an offers tab, each a paged list. Subclasses load the pages;
 * the key passed to the loaders is the content page id of the tab (null when the list has none).
 */
abstract class BaseFlyersAndOffersViewModel : ViewModel() {

    protected val _uiState = MutableStateFlow(FlyersAndOffersUiState())
    val state: StateFlow<FlyersAndOffersUiState> = _uiState.asStateFlow()

    /**
     * The view model sets this only in markInitialized, and clearState does not reset it.
     */
    var isInitialized = false
        private set
    private var restored = false
    private var flyersPageId: String? = null
    private var offersPageId: String? = null
    /**
     * This holds one entry per running load, true for a flyers load and false for an offers load.
     * The same tab can appear twice.
     */
    private val loading = mutableListOf<Boolean>()

    /**
     * The selected item is looked up by id in the current list, so it is null when the id is unset
     * or is no longer in the list.
     */
    val selectedFlyer: PageItem? get() = _uiState.value.let { s -> s.flyers.find { it.id == s.selectedFlyerId } }
    val selectedOffer: PageItem? get() = _uiState.value.let { s -> s.offers.find { it.id == s.selectedOfferId } }

    open val sourcePage: SourcePage get() = getDefaultSourcePage()
    open val pageTitle: String get() = _uiState.value.title

    abstract suspend fun loadFlyersFeed(cursor: String?): FeedPage?
    abstract suspend fun loadFlyers(page: Int, cursor: String?): List<PageItem>
    abstract suspend fun loadOffersFeed(cursor: String?): FeedPage?
    abstract suspend fun loadOffers(page: Int, cursor: String?): List<PageItem>

    /** The key the current tab's scroll position and tracking are kept under. */
    open suspend fun pageKeyProvider(): Any = sourcePage.key()
    /**
     * By default the tracking data holds a single "page" entry with the page key.
     */
    open suspend fun trackingData(): Map<String, Any> = mapOf("page" to pageKeyProvider())
    open suspend fun loadSelectedPageId(): String? = null
    open suspend fun loadCurrentPageId(): String? = null
    open fun getDefaultSourcePage(): SourcePage = PageTracker.instance.getConfig().defaultSourcePage
    open fun getSelectedItemTitle(): String = pageTitle
    open fun trackPage(sourcePage: SourcePage) = trackPageView(sourcePage)
    open fun trackPageView(sourcePage: SourcePage) {}

    fun markInitialized() { isInitialized = true }
    fun isRestored(): Boolean = restored

    /**
     * This must be called before loading, because every loader call passes these ids as the
     * cursor.
     */
    fun setNavArguments(title: String, flyersPageId: String?, offersPageId: String?) {
        this.flyersPageId = flyersPageId
        this.offersPageId = offersPageId
        _uiState.update { it.copy(title = title) }
    }

    /**
     * The lists and the restored flag are reset, while the page ids and isInitialized are kept.
     */
    fun clearState() {
        restored = false
        _uiState.value = FlyersAndOffersUiState()
    }

    /** Starts from lists handed over by the screen that opened this one (null: nothing loaded yet). */
    fun restoreState(flyersData: List<PageItem>?, offersData: List<PageItem>?, feedType: FeedType) {
        restored = true
        // A null list becomes empty, so invokeLoadPage later loads that tab.
        _uiState.update { it.copy(flyers = flyersData.orEmpty(), offers = offersData.orEmpty(), feedType = feedType) }
    }

    fun setFlyersReady(ready: Boolean) = _uiState.update { it.copy(flyersEnabled = ready) }
    fun setOffersReady(ready: Boolean) = _uiState.update { it.copy(offersEnabled = ready) }
    /**
     * These are aliases of the ready setters and write the same flags.
     */
    fun setFlyersEnabled(enabled: Boolean) = setFlyersReady(enabled)
    fun setOffersEnabled(enabled: Boolean) = setOffersReady(enabled)

    /** Loads the current tab's first page unless it holds items already. */
    suspend fun invokeLoadPage() {
        // Only the current tab is checked, so a switch to an empty tab loads it and a tab that
        // already has items is left alone.
        val s = _uiState.value
        if (s.feedType == FeedType.FLYERS && s.flyers.isEmpty()) loadFirst(FeedType.FLYERS)
        if (s.feedType != FeedType.FLYERS && s.offers.isEmpty()) loadFirst(FeedType.OFFERS)
    }

    /** (Re)loads the first page of every enabled tab. */
    suspend fun loadContent() {
        // Each call replaces the tab's list, and loadFirst skips any tab that is not enabled.
        loadFirst(FeedType.FLYERS)
        loadFirst(FeedType.OFFERS)
    }

    fun refreshContent() {
        viewModelScope.launch { loadContent() }
    }

    fun selectFeedType(feedType: FeedType) {
        _uiState.update { it.copy(feedType = feedType) }
        // The page is tracked before loading starts, and the load runs in viewModelScope.
        trackPage(sourcePage)
        viewModelScope.launch { invokeLoadPage() }
    }

    /** Appends the current tab's next page; an empty page ends paging. */
    fun loadMore() {
        val s = _uiState.value
        val flyers = s.feedType == FeedType.FLYERS
        // The method returns while this tab is already loading or has no more pages. Other tabs'
        // loads do not block it.
        if (flyers in loading || !(if (flyers) s.hasMoreFlyers else s.hasMoreOffers)) return
        viewModelScope.launch {
            // The page argument is the current list size. For example, with 20 flyers loaded it
            // calls loadFlyers(20, flyersPageId).
            val more = loadingTab(flyers) { if (flyers) loadFlyers(s.flyers.size, flyersPageId) else loadOffers(s.offers.size, offersPageId) }
            _uiState.update {
                // The new page is appended to the list, and an empty page turns the tab's has-more
                // flag off.
                if (flyers) it.copy(flyers = it.flyers + more, hasMoreFlyers = more.isNotEmpty())
                else it.copy(offers = it.offers + more, hasMoreOffers = more.isNotEmpty())
            }
        }
    }

    /** Runs one tab's load; the screen shows loading while any tab loads. */
    private suspend fun <T> loadingTab(flyers: Boolean, load: suspend () -> T): T {
        loading += flyers
        _uiState.update { it.copy(isLoading = true) }
        return try {
            load()
        } finally {
            // Removing the value drops one matching entry, so isLoading stays true while any other
            // load is still running.
            loading -= flyers
            _uiState.update { it.copy(isLoading = loading.isNotEmpty()) }
        }
    }

    open suspend fun selectItem(item: PageItem?) {
        _uiState.update {
            if (it.feedType == FeedType.FLYERS) it.copy(selectedFlyerId = item?.id) else it.copy(selectedOfferId = item?.id)
        }
    }

    /** Puts a changed item in place of the listed one with its id and selects it. */
    open suspend fun updateItem(item: PageItem?) {
        // Only the current tab's list is changed. An id that is not in the list leaves both lists
        // as they are, but the item is still selected.
        if (item != null) _uiState.update { s ->
            s.copy(flyers = s.flyers.map { if (it.id == item.id && s.feedType == FeedType.FLYERS) item else it },
                offers = s.offers.map { if (it.id == item.id && s.feedType != FeedType.FLYERS) item else it })
        }
        selectItem(item)
    }

    private suspend fun loadFirst(type: FeedType) {
        val flyers = type == FeedType.FLYERS
        // A disabled tab is skipped without loading, and its list and flags stay as they were.
        if (!(if (flyers) _uiState.value.flyersEnabled else _uiState.value.offersEnabled)) return
        val page = loadingTab(flyers) { if (flyers) loadFlyersFeed(flyersPageId) else loadOffersFeed(offersPageId) }
        _uiState.update {
            val items = page?.items.orEmpty()
            // More pages are expected when fewer items came back than the page's total. For
            // example, 20 items of 45 gives true, and a null page gives an empty list and false.
            val more = page != null && items.size < page.total
            if (flyers) it.copy(flyers = items, hasMoreFlyers = more) else it.copy(offers = items, hasMoreOffers = more)
        }
    }
}
