/*
 * Holds the data of the favourites screen: followed stores and topics, their rows with paged
 * offers, store suggestions, the UI state and the events the screen sends. Several singletons
 * change shared offer and card objects in place: ItemStateSync and KeyStateSync set the
 * shopping-list and seen flags on offers, and EditModeState holds one process-wide edit flag. Some
 * types give a second name to the same value (offerId reads topicId, storeId reads id, entries
 * reads items). The typealiases FavoriteItem and PopularTopic name FavoriteStore and TopicItem, so
 * either name reads the same data.
 */
package unnamed

/** A followed store or topic: id is the store or topic id; topic favourites also carry topicId. */
data class Favorite(val id: Int, val topicId: Int = -1) {
    /**
     * Returns topicId itself, so a store favourite built with the default reports -1 here.
     */
    val offerId get() = topicId
}

data class FavoriteStoreId(val storeId: Int)

data class FavoriteTopicId(val topicId: Int)

/** A followed store with its first offers. */
data class FavoriteStore(
    val id: Int,
    val name: String,
    val logo: String? = null,
    val items: List<Offer> = emptyList(),
    val offerCount: Int = 0,
) {
    /**
     * Both getters read id and items on each access, so they can never differ from them.
     */
    val storeId get() = id
    val entries get() = items
    /**
     * Starts as the constructor's items but can be reassigned. As a body property it is left out
     * of equals, hashCode, toString and copy, and a copy starts again from its own items.
     */
    var offers: List<Any> = items
    /**
     * A body property, so a copy() starts at false and the flag never affects equality.
     */
    var hasUnseenItems = false
}

typealias FavoriteItem = FavoriteStore

data class StoreSuggestion(val storeId: Int, val name: String, val logo: String? = null, val isRead: Boolean = false)

data class TopicItem(
    val id: Int,
    val name: String,
    val offerPage: OfferPage? = null,
    val order: Int = 0,
    val score: Int = 0,
) {
    /**
     * Kept outside the constructor: equals ignores it and copy() resets it to false, so the follow
     * state must be set again on each copied item.
     */
    var isFollowed = false
}

typealias PopularTopic = TopicItem

data class FavoriteTopicRow(val topic: TopicItem, val section: SectionState)

data class StoreRow(
    val storeId: Int,
    val items: List<Offer>,
    val id: String,
    val name: String,
    val offerCount: Int,
    val clickElement: ClickElement,
    override val pagingState: PagingState = PagingState(),
) : Paged {
    /**
     * Builds a new list on each read: the row's first items, then whatever pagingState has loaded
     * after them.
     */
    val offers get() = items + pagingState.loaded
}

/**
 * FavoritesSection and FavoriteType hold the same two constants but are separate types, so one
 * cannot be passed where the other is expected.
 */
enum class FavoritesSection { STORES, TOPICS }

/** What the favourites depend on besides the follows: the region of the user's location. */
data class FavoritesFilter(val region: String)

enum class FavoriteType { STORES, TOPICS }

/**
 * Each key is a fixed lowercase string, mostly the constant's name in lower case. ADD_BTN is the
 * exception, with the key "add_button".
 */
enum class ClickElement(val key: String) {
    ADD_BTN("add_button"), ADD_ICON("add_icon"), STORES("stores"),
    STORE_ROW_PROFILE_FAVORITES("store_row_profile_favorites"),
    KEYWORD_ROW_PROFILE_FAVORITES("keyword_row_profile_favorites"),
    POPULAR_STORES("popular_stores"), HEADER_STORES("header_stores"), HEADER_TOPICS("header_topics"),
}

enum class SectionType(val key: String) { FAVORITE_TOPIC("favorite_topic"), POPULAR_TOPICS("popular_topics") }

enum class SortOption(val key: String) { PROMO_NEWEST_LATEST_MODIFIED("promo_newest_latest_modified") }

/**
 * Takes its value from SortOption's key, so the two strings cannot drift apart.
 */
enum class SortOrder(val value: String) { PROMO_NEWEST_LATEST_MODIFIED(SortOption.PROMO_NEWEST_LATEST_MODIFIED.key) }

/**
 * Reuses SectionType's key, so this feed key always equals "popular_topics" as SectionType spells
 * it.
 */
enum class FeedKey(val value: String) { POPULAR_TOPICS(SectionType.POPULAR_TOPICS.key) }

/**
 * The list and section fields default to null rather than empty, so a consumer can tell "never
 * set" apart from "set but empty".
 */
data class FavoritesUiState(
    val storeFilters: List<FavoriteStore>? = null,
    val favoriteStores: List<StoreRow>? = null,
    val topicSection: SectionState? = null,
    val favoriteTopics: List<FavoriteTopicRow>? = null,
    val storeSuggestions: List<StoreSuggestion>? = null,
    val suggestedTopicsSection: SectionState? = null,
    val isLoading: Boolean = false,
    val isEditing: Boolean = false,
    val searchActive: Boolean = false,
    val selectionMode: Boolean = false,
    val selectedSection: FavoritesSection = FavoritesSection.STORES,
)

/**
 * LoadMoreSection and LoadMoreStore carry String ids, the same type as StoreRow.id and unlike its
 * Int storeId. StoresClicked carries a position instead of an id.
 */
sealed interface FavoritesScreenEvent {
    data object AddTopicButtonClicked : FavoritesScreenEvent
    data object AddStoreButtonClicked : FavoritesScreenEvent
    data object AddStoreIconClicked : FavoritesScreenEvent
    data object AddTopicIconClicked : FavoritesScreenEvent
    data class StoresClicked(val position: Int) : FavoritesScreenEvent
    data object StoreRowClicked : FavoritesScreenEvent
    data object KeywordRowClicked : FavoritesScreenEvent
    data object PopularStoresClicked : FavoritesScreenEvent
    data object ScreenShown : FavoritesScreenEvent
    data object EditDoneClicked : FavoritesScreenEvent
    data object EditClicked : FavoritesScreenEvent
    data object Refresh : FavoritesScreenEvent
    data class LoadMoreSection(val id: String) : FavoritesScreenEvent
    data class LoadMoreStore(val id: String) : FavoritesScreenEvent
    data class SectionSelected(val section: FavoritesSection) : FavoritesScreenEvent
}

object Localization {
    /**
     * Only forwards to Translator.translate. Whatever texts Translator holds at the moment of the
     * call decide the result.
     */
    fun getString(key: StringKey): String = Translator.translate(key)
}

/** Whether the favourites rows are in edit mode. */
object EditModeState {
    /**
     * Volatile so that a change made on one thread is seen by readers on others. The private
     * setter leaves setActive as the only way to change it.
     */
    @Volatile var isActive = false
        private set

    fun setActive(active: Boolean) { isActive = active }
}

object FavoriteMappers {
    /**
     * Both mappers call the same toOfferItems extension, so toOfferKeys gives the same result as
     * toOfferItems.
     */
    fun toOfferItems(items: List<*>): List<Offer> = items.toOfferItems()
    fun toOfferKeys(offers: List<*>): List<Offer> = offers.toOfferItems()
    /**
     * filterIsInstance drops nulls and anything that is not a TopicItem, so a mixed list yields
     * only its topics.
     */
    fun toTopicItems(items: List<*>): List<TopicItem> = items.filterIsInstance<TopicItem>()
}

/** Copies the shopping-list and seen marks onto offers shown in rows. */
object ItemStateSync {
    /**
     * Sets isOnList on every offer, true or false, by comparing ids, so stale marks are cleared
     * too. For example, offers with ids 1 and 2 against a list holding 2 leave 1 false and 2 true.
     */
    fun syncItems(items: List<Offer>, listOffers: List<Offer>) =
        items.forEach { o -> o.isOnList = listOffers.any { it.id == o.id } }

    /**
     * Only ever sets isSeen to true. An offer whose id is not in viewedOfferIds keeps whatever
     * flag it already had.
     */
    fun syncKeys(offers: List<Offer>, viewedOfferIds: MutableList<Any>) =
        offers.forEach { if (it.id in viewedOfferIds) it.isSeen = true }
}

object KeyStateSync {
    /**
     * Matches on the string form of the offer's flyerId against the map's keys, so flyer 42
     * matches the key "42". Like the other sync, it never clears isSeen.
     */
    fun syncKeys(offers: List<Offer>, viewedFlyers: MutableMap<String, Any>) =
        offers.forEach { if (viewedFlyers.containsKey(it.flyerId.toString())) it.isSeen = true }
}
