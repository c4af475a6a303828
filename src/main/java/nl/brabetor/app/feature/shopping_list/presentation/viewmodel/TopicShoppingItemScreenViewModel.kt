/*
 * Drives a screen that shows offers for one shopping-list item by turning the item's title into a
 * topic and loading the first page of offers, either by topic id or by plain search text. loadArgs
 * stores the title, item id and a pending flag, then calls searchTopic; if the device is offline
 * the flag stays set and the reconnect collector started in init retries the load. Three
 * repository flows, also started in init, pass list items, offer metadata and feed offers to
 * updater objects for the current topic and page. LoadMoreOffers appends batches of 20 to the
 * page, using the topic query once a topic has matched and the search query otherwise.
 */
package nl.brabetor.app.feature.shopping_list.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import nl.brabetor.app.core.network.ConnectionManager
import unnamed.EventTracker
import unnamed.GetOffersForSearchFeedUseCase
import unnamed.GetOffersForSearchUseCase
import unnamed.GetOffersForTopicFeedUseCase
import unnamed.GetOffersForTopicUseCase
import unnamed.GetTopicFromSearchUseCase
import unnamed.OfferFeedUpdater
import unnamed.OfferRepository
import unnamed.PageType
import unnamed.ShoppingListRepository
import unnamed.ShoppingListStatusUpdater
import unnamed.TopicShoppingItemArgs
import unnamed.TopicShoppingItemEvent
import unnamed.TopicShoppingItemScreenState
import unnamed.TrackPageViewUseCase

class TopicShoppingItemScreenViewModel(
    private val shoppingListRepository: ShoppingListRepository,
    private val getTopicFromSearchUseCase: GetTopicFromSearchUseCase,
    private val getOffersForTopicFeedUseCase: GetOffersForTopicFeedUseCase,
    private val getOffersForTopicUseCase: GetOffersForTopicUseCase,
    private val getOffersForSearchFeedUseCase: GetOffersForSearchFeedUseCase,
    private val getOffersForSearchUseCase: GetOffersForSearchUseCase,
    private val connectionManager: ConnectionManager,
    private val offerRepository: OfferRepository,
    private val trackPageViewUseCase: TrackPageViewUseCase
) : ViewModel() {

    private val _state = MutableStateFlow(TopicShoppingItemScreenState())
    val state = _state.asStateFlow()
    /**
     * True from loadArgs until a non-null page arrives; searchTopic and the reconnect collector
     * both return early when it is false.
     */
    private var loadPending = false
    private var itemId: Int? = null
    /**
     * -1 means no topic has matched, so loadMoreOffers pages by search text; searchTopic sets it
     * on a match and nothing resets it.
     */
    private var topicId: Int = -1

    init {
        // Each collectLatest gets its own child coroutine because collecting suspends until the
        // flow ends; observeConnection runs last, directly in the parent, where it suspends in the
        // same way.
        viewModelScope.launch {
            launch {
                shoppingListRepository.observeOffersMetadata().collectLatest {
                    setOfferMetadata(offersMetadata = it)
                }
            }
            launch {
                shoppingListRepository.observeListItems().collectLatest {
                    setListItems(offersFromList = it)
                }
            }
            launch {
                offerRepository.observeOffers().collectLatest {
                    updateOffers(offersFromFeed = it)
                }
            }
            observeConnection()
        }
    }

    private fun saveSearchQuery() {
        viewModelScope.launch {
            // topic.name is the args title written by loadArgs.
            val searchQuery = state.value.topic.name
            shoppingListRepository.saveSearchQuery(searchQuery)
        }
    }

    private fun searchTopic() {
        if (!loadPending) return
        // Offline calls do nothing here and keep loadPending set, so the next reconnect event retries.
        if (!connectionManager.isConnected()) return
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }
            val searchQuery = state.value.topic.name
            // A null topic falls back to the search-text feed; a match stores its id so that later
            // paging uses the topic query.
            val topic = getTopicFromSearchUseCase(searchQuery)
            val page = if (topic == null) getOffersForSearchFeedUseCase(searchQuery)
            else {
                topicId = topic.id
                getOffersForTopicFeedUseCase(topicId)
            }
            // A null page counts as 0, so the stored count changes only for real results, e.g.
            // totalCount 35 gives updateOfferCount(query, 35).
            val size = page?.totalCount ?: 0
            if (size >= 1) shoppingListRepository.updateOfferCount(searchQuery, size)
            _state.update { it.copy(page = page, isLoading = false) }
            // Keep retrying on reconnect until a page has been loaded
            loadPending = page == null
        }
    }

    private fun openItem() {
        // Nothing is tracked until loadArgs has stored an item id.
        val id = itemId ?: return
        viewModelScope.launch {
            // trackPageView suspends, so the page view is sent before the open event is recorded.
            trackPageView(pageType = PageType.SHOPPING_LIST_ITEM, trackingId = id)
            trackOpen(pageType = PageType.SHOPPING_LIST_ITEM, trackingId = id)
        }
    }

    private fun loadMoreOffers() {
        viewModelScope.launch {
            // Does nothing until searchTopic has produced a first page.
            val prevList = _state.value.page ?: return@launch
            // Skips a request while one is in flight, when the total equals the item count, or after
            // an empty batch has cleared hasMore.
            if (prevList.isLoading || prevList.totalCount == prevList.items.size || !prevList.hasMore) {
                return@launch
            }
            _state.update { it.copy(page = prevList.copy(isLoading = true)) }
            // Example: with 20 items and totalCount 45, this requests offset 20, then offset 40,
            // and the second batch holds at most 5 offers, after which the size check stops
            // paging.
            val offset = prevList.items.size
            val limit = 20
            val offers = if (topicId == -1) getOffersForSearchUseCase(state.value.topic.name, offset, limit) else getOffersForTopicUseCase(topicId, offset, limit)
            // The new page is built from prevList, the snapshot taken before the request, with the
            // batch appended.
            _state.update {
                it.copy(
                    page = prevList.copy(
                        items = prevList.items + offers,
                        isLoading = false,
                        hasMore = offers.isNotEmpty(),
                    )
                )
            }
        }
    }

    private fun trackOpen(pageType: PageType, trackingId: Int) {
        EventTracker.trackEvent(pageType, trackingId)
    }

    private suspend fun trackPageView(pageType: PageType, trackingId: Int) {
        trackPageViewUseCase(pageType = pageType, trackingId = trackingId)
    }

    private fun updateOffers(offersFromFeed: List<*>) {
        // Without a loaded page there are no items to apply feed offers to.
        val page = _state.value.page ?: return
        OfferFeedUpdater.applyOffers(page.items, offersFromFeed)
    }

    private fun setListItems(offersFromList: List<*>) {
        val shoppingItem = _state.value.topic
        ShoppingListStatusUpdater.applyListItems(shoppingItem, offersFromList)
    }

    private fun setOfferMetadata(offersMetadata: Map<*, *>) {
        // Metadata is applied only to items of a loaded page.
        val page = _state.value.page ?: return
        ShoppingListStatusUpdater.applyOfferMetadata(page.items, offersMetadata)
    }

    /**
     * collect suspends for as long as the reconnect flow stays active, keeping the init coroutine
     * alive.
     */
    private suspend fun observeConnection() {
        connectionManager.reconnectEvents().collect {
            if (!loadPending) return@collect
            searchTopic()
        }
    }

    fun loadArgs(args: TopicShoppingItemArgs) {
        _state.update {
            // The title also becomes name, which searchTopic, saveSearchQuery and search-based
            // paging use as the query text.
            val topic = it.topic.copy(title = args.title, name = args.title)
            topic.imageUrl = args.imageUrl
            topic.description = args.description
            it.copy(topic = topic)
        }
        itemId = args.itemId
        // Must be set before searchTopic, whose first check returns when the flag is false.
        loadPending = true
        searchTopic()
    }

    /**
     * Each event only starts work in viewModelScope and returns at once; results reach the UI
     * through state.
     */
    fun onEvent(event: TopicShoppingItemEvent) {
        when (event) {
            TopicShoppingItemEvent.OpenItem -> openItem()
            TopicShoppingItemEvent.SaveSearchQuery -> saveSearchQuery()
            TopicShoppingItemEvent.LoadMoreOffers -> loadMoreOffers()
        }
    }
}
