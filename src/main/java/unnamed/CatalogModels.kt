/*
 * Screen models and events for the stores, store locations, topics, flyer categories and offer
 * zoom screens. Immutable data classes hold a screen's state and are replaced as a whole. List
 * items and FlyerFeed keep Compose snapshot state in mutableStateOf fields, so a flag set in place
 * recomposes the screen without a new state object. The updater objects set those flags on every
 * item of a list from id collections of favourites or viewed flyers.
 */
package unnamed

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A store in a list. The favourite flag is observable: a follow change shows without a new screen state. */
class StoreListItem(val id: Int, val name: String, val logoUrl: String?) {
    /**
     * Starts false and is set only from outside, for example by an updater once the favourites are
     * known.
     */
    var isFavorite by mutableStateOf(false)
}

/**
 * totalCount defaults to the loaded count and canLoadMore to true, so a new page claims that more
 * may follow until told otherwise.
 */
data class StoresPage(
    val items: List<StoreListItem>,
    val isLoading: Boolean = false,
    val totalCount: Int = items.size,
    val canLoadMore: Boolean = true,
)

enum class StoreSectionType(val id: String) { POPULAR_STORES("popular_stores"), STORE_SEARCH_RESULT("store_search_result") }

data class ScrollPosition(val index: Int = 0, val offset: Int = 0)

sealed class StoresOverviewEvent {
    data object ClearSearch : StoresOverviewEvent()
    data object ScreenOpened : StoresOverviewEvent()
    data object LogSearchCleared : StoresOverviewEvent()
    data class SearchTextChanged(val query: String) : StoresOverviewEvent()
    data class LoadMore(val type: String) : StoresOverviewEvent()
}

data class StoresOverviewUiState(
    val searchText: String = "",
    val popularStoresPage: StoresPage? = null,
    val searchResultsPage: StoresPage? = null,
    val isLoadingPopularStores: Boolean = false,
    val isLoadingSearchResults: Boolean = false,
    val scrollPosition: ScrollPosition = ScrollPosition(),
)

class StoreLocationItem(val id: Int, val street: String, val zipcode: String, val city: String, val distanceKm: Double?)

/** A page of store locations that the screen observes itself: its setters show at once. */
class LocationsPage(items: List<StoreLocationItem>, val offset: Int, val total: Int) {
    /**
     * Each field is snapshot state behind a read-only property, so only the setters below change
     * it and the screen sees each change at once.
     */
    private var loadingState by mutableStateOf(false)
    private var moreState by mutableStateOf(true)
    private var itemsState by mutableStateOf(items)
    val isLoading: Boolean get() = loadingState
    val hasMore: Boolean get() = moreState
    val items: List<StoreLocationItem> get() = itemsState

    fun setLoading(value: Boolean) { loadingState = value }
    fun setHasMore(value: Boolean) { moreState = value }
    /**
     * Replaces the whole list; appending means passing the old items plus the new ones.
     */
    fun setItems(value: List<StoreLocationItem>) { itemsState = value }
}

data class StoreLocationsUiState(val locations: LocationsPage? = null, val isLoading: Boolean = false)

sealed class StoreLocationsEvent {
    data object Refresh : StoreLocationsEvent()
    data object LoadNextPage : StoreLocationsEvent()
}

enum class StoreSortOption(private val key: String) {
    DISTANCE("distance");

    fun value(): String = key
}

class TopicListItem(val id: Int, val name: String, val offerCount: Int, val logoUrl: String?) {
    var isFavorite by mutableStateOf(false)
}

/**
 * Same defaults as StoresPage: totalCount is the loaded count and hasMore starts true.
 */
data class CarouselModel(
    val items: List<TopicListItem>,
    val isLoadingMore: Boolean = false,
    val totalCount: Int = items.size,
    val hasMore: Boolean = true,
)

enum class TopicCarouselType(val id: String) { POPULAR_WEEKLY_TOPICS("popular_weekly_topics"), TOPIC_SEARCH_RESULT("topic_search_result") }

sealed class TopicsOverviewEvent {
    data object ClearSearch : TopicsOverviewEvent()
    data object ScreenStarted : TopicsOverviewEvent()
    data object ScreenStopped : TopicsOverviewEvent()
    data class SearchQueryChanged(val query: String) : TopicsOverviewEvent()
    data class LoadMore(val carouselId: String) : TopicsOverviewEvent()
}

data class TopicsOverviewUiState(
    val popularWeeklyTopics: CarouselModel? = null,
    val searchList: CarouselModel? = null,
    val searchQuery: String = "",
    val isLoading: Boolean = false,
    val isSearchLoading: Boolean = false,
    val scrollPosition: ScrollPosition = ScrollPosition(),
)

object FavoriteUpdater {
    /**
     * Every item is set, so items absent from the list are cleared to false. Membership uses
     * equals against the boxed Int id, so only Int elements can match.
     */
    fun update(items: List<TopicListItem>, favoriteTopicIds: List<*>) = items.forEach { it.isFavorite = it.id in favoriteTopicIds }
}

interface StateItem {
    val id: Int
    var isSeen: Boolean
}

/** A flyer or an offer in a list; [pageId] is the content page it was listed on. */
class PageItem(
    override val id: Int,
    val title: String,
    val subtitle: String?,
    val imageUrl: String?,
    val storeId: Int,
    val pageId: String? = null,
) : StateItem {
    var isFavorite by mutableStateOf(false)
    /**
     * Overrides the interface property with snapshot state, so FlyerStateUpdater's writes show on
     * screen.
     */
    override var isSeen by mutableStateOf(false)
}

/** Marks the items whose flyer was viewed (keys of [viewedFlyers]: flyer ids) as seen. */
object FlyerStateUpdater {
    /**
     * Ids are compared as text: item 42 is seen only if the map has the key "42". Items absent
     * from the map are set back to false.
     */
    fun update(items: List<StateItem>, viewedFlyers: Map<String, *>) = items.forEach { it.isSeen = it.id.toString() in viewedFlyers }
}

object FavoriteFlagUpdater {
    /**
     * Every flyer is set: true when its storeId is a favourite, false otherwise.
     */
    fun update(flyers: List<PageItem>, favoriteStoreIds: List<Int>) = flyers.forEach { it.isFavorite = it.storeId in favoriteStoreIds }
}

/** One page of a flyers or offers feed; [cursor] asks for the page after it (null: the last page). */
data class FeedPage(val items: List<PageItem>, val total: Int, val cursor: String?) {
    /**
     * Another name for items, not a copy.
     */
    val flyers: List<PageItem> get() = items
}

data class Category(val id: Int, val name: String, val image: String?, val flyers: List<PageItem>?, val title: String, val analyticsKey: String)

/** The region the flyers are chosen for: categories reload when it changes. */
typealias Selection = AppSettings.Region

/** A row of flyers of one category; its mutable fields are observable by the screen. */
class FlyerFeed(
    val alias: String,
    val name: String,
    val total: Int,
    val image: String?,
    flyers: List<PageItem>,
    isLoading: Boolean = false,
    hasMore: Boolean = true,
) {
    /**
     * The constructor arguments only seed these state holders.
     */
    var flyers by mutableStateOf(flyers)
    var isLoading by mutableStateOf(isLoading)
    var hasMore by mutableStateOf(hasMore)

    /**
     * Builds a new FlyerFeed with fresh state holders. Alias, name and image always come from this
     * one, so only total and the three state values can change.
     */
    fun copy(total: Int = this.total, flyers: List<PageItem> = this.flyers, isLoading: Boolean = this.isLoading, hasMore: Boolean = this.hasMore) =
        FlyerFeed(alias, name, total, image, flyers, isLoading, hasMore)
}

sealed class CategoryOverviewEvent {
    data object ScreenViewed : CategoryOverviewEvent()
    data object RowItemClicked : CategoryOverviewEvent()
    data class CategoryClicked(val position: Int) : CategoryOverviewEvent()
}

data class CategoryOverviewUiState(
    val categories: List<Category>? = null,
    val feeds: List<FlyerFeed> = emptyList(),
    val isLoading: Boolean = false,
    val selection: Selection? = null,
)

data class CategoryScreenArgs(
    val categoryId: Int,
    val title: String = "",
    val analyticsKey: String = "",
    val flyersData: List<PageItem>? = null,
    val offersData: List<PageItem>? = null,
    val feedType: FeedType = FeedType.FLYERS,
)

/** A list of flyers and offers from two content pages of the backend. */
data class NavArgs(val title: String, val flyersPageId: String, val offersPageId: String)

enum class OfferZoomSource { OFFER_SCREEN, SHOPPING_LIST_SCREEN }

data class OfferZoomScreenArgs(val offerId: Int, val offerTitle: String, val imageUrl: String?, val sourceScreen: OfferZoomSource)

sealed class OfferZoomScreenEvent {
    data object BackClicked : OfferZoomScreenEvent()
}
