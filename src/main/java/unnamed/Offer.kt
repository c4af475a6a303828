package unnamed

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

data class ShoppingListInfo(val shoppingListId: String? = null, val quantity: Int = 0)

/** An offer, as a feed card and as a detail; the marks (on list, seen) are set in place by the markers below. */
data class Offer(
    val offerId: Int = -1,
    val name: String? = null,
    val subTitle: String? = null,
    val description: String? = null,
    val image: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val oldPrice: String? = null,
    var price: String? = null,
    var discount: String? = null,
    val productLink: String? = null,
    val clickoutUrl: String? = null,
    val shoppingListInfo: ShoppingListInfo = ShoppingListInfo(),
    val storeId: Int = -1,
    val storeName: String? = null,
    val storeLogo: String? = null,
    val flyerId: Int? = null,
    val flyerPage: Int? = null,
    val shareUrl: String? = null,
    val topicId: Int = -1,
    val topicName: String = "",
    val state: String? = null,
) : FeedItem {
    val id get() = offerId
    val retailerId get() = storeId
    val retailerName get() = storeName
    val retailerLogo get() = storeLogo
    val topicQuery get() = topicName
    var isOnList by mutableStateOf(false)
    var isSeen = false
    val isRead get() = isSeen
    var isFavoriteStoreItem = false

    suspend fun refreshShoppingListState() {
        isOnList = ShoppingListMarker.states.containsKey(offerId.toString())
    }
}

/** A feed of offers paged in place (items, hasMore and isLoading are observed by the screen). */
class Feed(items: List<Any>, val totalCount: Int) {
    var items by mutableStateOf(items)
    var hasMore by mutableStateOf(items.size < totalCount)
    var isLoading by mutableStateOf(false)
}

data class OfferPage(
    val offset: Int = 0,
    val totalCount: Int = 0,
    val items: List<Any> = emptyList(),
    val isLoading: Boolean = false,
    val hasMore: Boolean = items.size < totalCount,
)

data class RelatedOffersState(
    val isLoading: Boolean = false,
    val totalCount: Int = 0,
    val offers: List<Any> = emptyList(),
    val hasNextPage: Boolean = offers.size < totalCount,
)

fun toRelatedOffersState(feed: Feed) = RelatedOffersState(totalCount = feed.totalCount, offers = feed.items)

fun toRelatedOfferItems(offers: List<*>): List<Any> = offers.filterIsInstance<Offer>()

fun List<*>.toOfferItems(): List<Offer> = filterIsInstance<Offer>()

typealias OfferItem = Offer

/** A topic card (related topics of an offer). */
class TopicFeedItem(val topicId: Int, val name: String, val offerCount: Int = 0) {
    val offerId get() = topicId
    @set:JvmName("updateFavorite")
    var isFavorite by mutableStateOf(false)
    fun setFavorite(favorite: Boolean) { isFavorite = favorite }
}

typealias OfferCard = TopicFeedItem

/** Extra pages loaded for a row or section, on top of its first page. */
class PagingState {
    var loaded by mutableStateOf(emptyList<Any>())
    var isLoading by mutableStateOf(false)
    var endReached by mutableStateOf(false)
}

interface Paged {
    val pagingState: PagingState
}

data class SectionState(
    val id: String,
    val title: String,
    val isExpanded: Boolean = false,
    val count: Int = 0,
    val isShown: Boolean = false,
    val items: List<Any>,
    override val pagingState: PagingState = PagingState(),
) : Paged {
    val allItems get() = items + pagingState.loaded
}

object PagingLoader {
    /** Appends the next page to the target's paging state; an empty page ends paging. */
    suspend fun loadNextPage(target: Paged, loader: suspend () -> List<*>?) {
        val s = target.pagingState
        if (s.isLoading || s.endReached) return
        s.isLoading = true
        try {
            val page = loader().orEmpty().filterNotNull()
            s.loaded = s.loaded + page
            s.endReached = page.isEmpty()
        } finally {
            s.isLoading = false
        }
    }
}

/** Marks offers and topics that are on the shopping list; [states] maps offer id (or a text item's name) to list item id. */
object ShoppingListMarker {
    @Volatile var states: Map<String, String?> = emptyMap()

    fun mark(offers: List<Offer>, items: List<ShoppingListItem>) =
        offers.forEach { o -> o.isOnList = items.any { it.offerId == o.id } }

    fun markOffer(offer: Offer, map: Map<*, *>) { offer.isOnList = map.containsKey(offer.id.toString()) }

    fun markItems(items: List<*>, map: Map<*, *>) = items.toOfferItems().forEach { markOffer(it, map) }
}

object ShoppingListStateMapper {
    fun applyToOffer(offer: Offer, map: Map<*, *>) = ShoppingListMarker.markOffer(offer, map)
    fun applyToOffers(offers: List<*>, map: Map<*, *>) = ShoppingListMarker.markItems(offers, map)
}

object ShoppingListStatusUpdater {
    fun applyListItems(topic: ShoppingTopic, items: List<*>) {
        topic.isOnList = items.filterIsInstance<ShoppingListItem>().any { !it.isOffer && it.name.equals(topic.name, true) }
    }

    fun applyOfferMetadata(items: List<*>, map: Map<*, *>) = ShoppingListMarker.markItems(items, map)
}

/** Marks offers seen whose id is among the viewed offer ids. */
object FeedOfferUpdater {
    fun update(items: List<*>, viewed: List<*>) = items.toOfferItems().forEach { if (it.id in viewed) it.isSeen = true }
}

object OfferFeedUpdater {
    fun applyOffers(items: List<*>, viewed: List<*>) = FeedOfferUpdater.update(items, viewed)
}

object RelatedOffersUpdater {
    fun update(offers: List<*>, viewed: List<*>) = FeedOfferUpdater.update(offers, viewed)
}

fun <T> List<T>.replaceAt(index: Int, value: T): List<T> = mapIndexed { i, t -> if (i == index) value else t }

data class OfferScreenState(
    val offer: Offer = Offer(),
    val relatedTopics: SectionState? = null,
    val relatedOffers: Feed? = null,
    val storeOffers: Feed? = null,
    val isLoading: Boolean = false,
    val isExpanded: Boolean = false,
    val banner: BannerAd? = null,
    val shoppingListCount: Int = 0,
)

sealed interface OfferScreenEvent {
    data object StoreClicked : OfferScreenEvent
    data object CloseClicked : OfferScreenEvent
    data object ExpandToggled : OfferScreenEvent
    data object Resumed : OfferScreenEvent
    data object ViewOfferClicked : OfferScreenEvent
    data object StoreNameClicked : OfferScreenEvent
    data object StoreOffersClicked : OfferScreenEvent
    data object MyListClicked : OfferScreenEvent
    data class ShareClicked(val activity: android.app.Activity) : OfferScreenEvent
    data class LoadMore(val feedType: String) : OfferScreenEvent
}

sealed interface OfferScreenEffect {
    data class Navigate(val destination: Destination) : OfferScreenEffect
    data object Close : OfferScreenEffect
}
