/*
 * Defines the models the main window works with: feed cards and sections, banner and link targets,
 * shopping-list rows, tracking values, the main and search events, and the search results state.
 * FeedItem is a marker interface implemented by the flyer, store, category and topic cards, so one
 * click event can carry any of them. Topic keeps its shopping-list flag in Compose state and
 * refreshes it from ShoppingListMarker, so a UI reading it updates when it changes. LinkType
 * parses type strings leniently and falls back to NO_LINK, and UrlFormatter adds a scheme to bare
 * web addresses.
 */
package unnamed

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.io.Serializable
import nl.brabetor.app.core.analytics.TrackingValue

/** A card in a feed or search result that the main window knows how to open. */
interface FeedItem

/**
 * Only flyerId is required. A card without a store gets storeId -1 and an empty name.
 */
data class FlyerFeedItem(
    val flyerId: Int,
    val storeId: Int = -1,
    val storeName: String = "",
    val coverUrl: String? = null,
    val validUntil: String? = null,
    val isClickOut: Boolean = false,
    val clickOutUrl: String? = null,
) : FeedItem

data class StoreFeedItem(val storeId: Int, val name: String = "", val logoUrl: String? = null) : FeedItem

data class CategoryFeedItem(val id: Int, val name: String) : FeedItem

/** A product keyword; [isOnList] says whether it is on the shopping list. */
data class Topic(val id: Int, val name: String) : FeedItem {
    /**
     * Backed by Compose snapshot state, so composables that read it redraw on change. As a body
     * property it is left out of equals and copy(), and a copy starts at false.
     */
    var isOnList by androidx.compose.runtime.mutableStateOf(false)

    suspend fun refreshShoppingListState() {
        // Compares the topic's name with every key of ShoppingListMarker.states, ignoring case, so
        // "Milk" counts as on the list when the key "milk" exists.
        isOnList = ShoppingListMarker.states.keys.any { it.equals(name, ignoreCase = true) }
    }
}

/** A feed's title row; its alias says where "see all" leads. */
open class FeedSection(val alias: String, val title: String, val query: String? = null)

/**
 * Adds a store id and passes the alias, title and query through to FeedSection unchanged.
 */
class FeaturedStoreSection(alias: String, title: String, val storeId: Int, query: String? = null) : FeedSection(alias, title, query)

/**
 * Each value is its constant's name in lower case, such as TRENDING_OFFERS with the value
 * "trending_offers".
 */
enum class FeedAlias(val value: String) {
    NEWEST("newest"), ALL_CATEGORIES("all_categories"), FAVORITE_STORES("favorite_stores"), SPOTLIGHT("spotlight"),
    TRENDING("trending"), NEWEST_OFFERS("newest_offers"), TRENDING_OFFERS("trending_offers"),
    RECOMMENDED_OFFERS("recommended_offers"), FEATURED_STORE("featured_store"), POPULAR_PRODUCT_KEYWORDS("popular_product_keywords"),
}

/**
 * Inside this class, the nested names Flyer, FlyerPage and Offer shadow the top-level types of the
 * same names. Code here needs a qualified name to reach the others.
 */
sealed class BannerTarget {
    data class FlyerPage(val flyerId: Int, val page: Int) : BannerTarget()
    data class Flyer(val flyerId: Int) : BannerTarget()
    /**
     * An offer banner may omit its flyer and page; only offerId is required.
     */
    data class Offer(val offerId: Int, val flyerId: Int? = null, val page: Int? = null) : BannerTarget()
    data object Offers : BannerTarget()
}

data class Validity(val start: String?, val end: String?)

/** A shopping-list row: an offer ([isOffer]) or a product. */
data class ProductItem(
    val productId: String,
    val name: String,
    val quantity: Int = 1,
    val brand: String? = null,
    val imageUrl: String? = null,
    val description: String? = null,
    val storeId: Int = -1,
    val isChecked: Boolean = false,
    val unit: String? = null,
    val isOnSale: Boolean = false,
    val pageNumber: String = "",
    val validity: Validity? = null,
    val isOffer: Boolean = false,
    val offerId: Int = -1,
)

/**
 * As a fun interface it can be written as a lambda, and the operator invoke lets a holder call it
 * like a function.
 */
fun interface DismissAction {
    operator fun invoke()
}

/** Where a link leads (splash, push, banner); the push's "type" names one of these. */
enum class LinkType {
    NO_LINK, STORE, WEBSITE, OFFER, MY_LIST, CATEGORY, FLYER_PAGE, TOPIC;

    companion object {
        /**
         * Another name for OFFER; both give the same constant.
         */
        val LINK_TO_OFFER: LinkType get() = OFFER
        /**
         * Trims the input and matches it against the constant names, ignoring case. For example, "
         * flyer_page " gives FLYER_PAGE. Any unknown or blank value gives NO_LINK instead of
         * throwing as valueOf would.
         */
        fun fromValue(value: String): LinkType = entries.find { it.name.equals(value.trim(), ignoreCase = true) } ?: NO_LINK
    }
}

/** A link's target, also carried by a push message under "notification_link". */
data class Link(val type: LinkType, val id: Int? = null, val page: Int = 0, val url: String? = null) : Serializable {
    /**
     * Reads id directly, so a link without an id has a null targetId.
     */
    val targetId: Int? get() = id
}

typealias NotificationLink = Link
typealias NotificationLinkType = LinkType

/** The splash/promotion that was tapped. */
data class SplashLink(val target: Link)

/**
 * Reports the constant's name in lower case, such as PUSH_NOTIFICATION giving "push_notification".
 * Renaming a constant therefore changes the tracked value.
 */
enum class NavigationSource : TrackingValue {
    MY_LIST, STORIES, BACK, PUSH_NOTIFICATION, FAVORITE_STORE, FAVORITE_KEYWORD;
    override val value: String get() = name.lowercase()
}

/**
 * Same lowercase-name rule as NavigationSource: SEARCH_RESULTS is reported as "search_results".
 */
enum class TrackingTag : TrackingValue {
    SPLASH_SCREEN, CLICK_OUT_FLYER, CLICK_OUT_HOTSPOT, HOME, SEARCH, SEARCH_RESULTS;
    override val value: String get() = name.lowercase()
}

object UrlFormatter {
    /** Adds a scheme to a bare address ("example.com" → "https://example.com"). */
    fun format(url: String): String {
        // Trims first, so surrounding spaces never reach the scheme check or the result.
        val trimmed = url.trim()
        return if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:").containsMatchIn(trimmed)) trimmed else "https://" + trimmed.removePrefix("//")
    }
}

data class LoadingState(val isLoading: Boolean = false)

sealed class MainEvent {
    data object HomeClicked : MainEvent()
    data object OffersClicked : MainEvent()
    data object AllCategoriesClicked : MainEvent()
    data object SettingsClicked : MainEvent()
    data object PromotionsClicked : MainEvent()
    data object FlyersClicked : MainEvent()
    data object MyListClicked : MainEvent()
    data class FlyerVisibilityChanged(val isVisible: Boolean, val flyer: FlyerImpression) : MainEvent()
    /**
     * onDismiss is optional, so a click from outside a dismissible surface passes nothing.
     */
    data class FeedItemClicked(val item: FeedItem, val onDismiss: DismissAction? = null) : MainEvent()
    data class HotspotClicked(val hotspot: Hotspot) : MainEvent()
    data class LinkClicked(val url: String?) : MainEvent()
    data class UrlClicked(val url: String?) : MainEvent()
    data class StoriesClicked(val startPage: Int) : MainEvent()
    data class PopularKeywordsClicked(val isTrending: Boolean) : MainEvent()
    data class PushSettingsClicked(val isOnboarding: Boolean) : MainEvent()
    data class AddOfferToList(val offer: Offer, val page: String, val buttonLocation: ButtonLocation) : MainEvent()
    data class RemoveOfferFromList(val offer: Offer) : MainEvent()
    data class AddItemToList(val item: ShoppingListItem, val page: String, val buttonLocation: ButtonLocation) : MainEvent()
    data class RemoveItemFromList(val item: ShoppingListItem) : MainEvent()
    data class AddTopicToList(val topic: Topic, val page: String, val buttonLocation: ButtonLocation) : MainEvent()
    data class RemoveTopicFromList(val topic: Topic) : MainEvent()
    /**
     * showFeedback defaults to true; the same flag and default apply to FavoriteTopicClicked.
     */
    data class FavoriteStoreClicked(
        val storeId: Int, val storeName: String, val addToFavorites: Boolean, val page: String,
        val buttonLocation: ButtonLocation, val showFeedback: Boolean = true,
    ) : MainEvent()
    data class FavoriteTopicClicked(
        val topicId: Int, val topicName: String, val addToFavorites: Boolean, val page: String,
        val buttonLocation: ButtonLocation, val showFeedback: Boolean = true,
    ) : MainEvent()
    data class OfferChanged(val offer: Offer) : MainEvent()
    /**
     * Without a sourceType, the click is attributed to ContentType.FLYERS.
     */
    data class StoreClicked(val store: Int, val sourceType: ContentType = ContentType.FLYERS) : MainEvent()
    /** A topic whose shopping-list state may have changed. */
    data class TopicChanged(val topicId: Topic) : MainEvent()
    data class StoreDetailClicked(val featuredStoreItem: FavoritesArgs) : MainEvent()
    data class FeedTitleClicked(val feedItem: FeedSection) : MainEvent()
    data class SplashClicked(val link: SplashLink) : MainEvent()
    /**
     * offerId and page default to -1 when the click names only a flyer.
     */
    data class FlyerPageClicked(val flyerId: Int, val offerId: Int = -1, val page: Int = -1) : MainEvent()
    data class LocationClicked(val isOnboarding: Boolean, val hasPermission: Boolean) : MainEvent()
    data class CategoryClicked(val category: CategoryArgs) : MainEvent()
    data class ItemClicked(val item: ProductItem) : MainEvent()
    data class SearchClicked(val search: SearchArgs) : MainEvent()
    data class BannerClicked(val banner: BannerTarget) : MainEvent()
}

enum class SearchTab { OFFERS, FLYERS, TOPICS }

/** One search's results per tab, how far each is loaded, and where each tab was scrolled. */
data class SearchResults(
    val flyers: List<FlyerFeedItem> = emptyList(),
    val offers: List<Offer> = emptyList(),
    val topics: List<TopicListItem> = emptyList(),
    val hasMoreFlyers: Boolean = false,
    val hasMoreOffers: Boolean = false,
    val hasMoreTopics: Boolean = false,
    val isLoadingMore: Boolean = false,
    val selectedTab: SearchTab = SearchTab.OFFERS,
    val offersScrollIndex: Int = 0,
    val flyersScrollIndex: Int = 0,
    val topicsScrollIndex: Int = 0,
    val offersScrollOffset: Int = 0,
    val flyersScrollOffset: Int = 0,
    val topicsScrollOffset: Int = 0,
)


/**
 * Has a STORES_SEARCH with no matching SearchTab, so not every load-more type maps to a tab.
 */
enum class SearchType { OFFERS_SEARCH, FLYERS_SEARCH, PRODUCT_KEYWORDS_SEARCH, STORES_SEARCH }

sealed class SearchEvent {
    data object SaveRecentSearch : SearchEvent()
    data object ClearQuery : SearchEvent()
    data object OpenSearch : SearchEvent()
    data class LoadMore(val type: SearchType) : SearchEvent()
    /**
     * A query change is tagged SEARCH unless the sender passes another tag.
     */
    data class QueryChanged(val query: String, val trackingTag: TrackingTag = TrackingTag.SEARCH) : SearchEvent()
    data class ActiveChanged(val isActive: Boolean) : SearchEvent()
    /**
     * Index and offset match the per-tab scroll fields of SearchResults, with the tab saying which
     * pair to update.
     */
    data class ScrollPositionChanged(val index: Int, val offset: Int, val tab: SearchTab) : SearchEvent()
    /**
     * Carries both the new and the previous tab, together with one scroll index and offset.
     */
    data class TabSelected(
        val tab: SearchTab, val scrollIndex: Int, val scrollOffset: Int, val previousTab: SearchTab,
        val trackingTag: TrackingTag = TrackingTag.SEARCH,
    ) : SearchEvent()
}
