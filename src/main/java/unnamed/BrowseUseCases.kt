/*
 * Use cases for the flyer, offer, topic and favourite screens: each suspend invoke calls
 * BrabetorApi and maps the answer to app models. Most wrap the call in runCatching, so a failed
 * request becomes null, an empty list or a dropped tracking call. Work outside that wrapper, such
 * as repository calls, still throws. Paired use cases split an inline first page of ROW items from
 * later pages loaded by offset, PAGE at a time by default.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import java.time.Duration
import java.time.Instant
import nl.brabetor.app.core.data.network.BrabetorApi
import nl.brabetor.app.feature.flyer.data.network.model.response.FlyerFeedItemDto
import nl.brabetor.app.feature.store.data.network.model.response.StoreFeedItemDto
import nl.brabetor.app.feature.topic.data.network.response.TopicDto

/**
 * Default limit of the offset-based loaders when the caller passes none.
 */
private const val PAGE = 20

/** First page of a feed shown inline (a row); more pages come [PAGE] at a time. */
private const val ROW = 3

// flyer

class GetFlyerUseCase(private val api: BrabetorApi, private val favorites: FavoriteRepository) {
    /**
     * A failed fetch or mapping gives null. A loaded flyer is marked as a store favourite when any
     * favourite store id equals its storeId, and that favourites read can still throw.
     */
    suspend operator fun invoke(flyerId: Int): Flyer? = runCatching { api.getFlyer(flyerId).toFlyer() }.getOrNull()
        ?.let { f -> f.copy(isStoreFavorite = favorites.getFavoriteStoreIds().any { it.storeId == f.storeId }) }
}

class GetNextFlyerIdUseCase(private val api: BrabetorApi) {
    /**
     * Null both on failure and when the response has no body.
     */
    suspend operator fun invoke(flyerId: Int): Int? = runCatching { api.getNextFlyer(flyerId).body()?.id }.getOrNull()
}

class GetOfferCountForStoreUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(storeId: Int): Int? = runCatching { api.getStore(storeId).offersCount }.getOrNull()
}

class GetRelatedFlyersForStoreFeedUseCase(private val api: BrabetorApi) {
    /**
     * Always returns a StoreFeed; a failure puts null inside it instead of throwing.
     */
    suspend operator fun invoke(storeId: Int) = StoreFeed(runCatching { api.getFlyers(storeId = storeId).flyerCards() }.getOrNull())
}

class GetRelatedFlyersForStoreUseCase(private val api: BrabetorApi) {
    /**
     * Loads the unfiltered flyer feed and drops this store's own flyers, keeping feed order; a
     * failure gives an empty list.
     */
    suspend operator fun invoke(storeId: Int) =
        RelatedFlyers(runCatching { api.getFlyers().flyerCards().filter { it.storeId != storeId } }.getOrDefault(emptyList()))
}

/**
 * Keeps only the flyer entries of a mixed feed, in order; other item kinds are dropped.
 */
private fun nl.brabetor.app.core.data.network.model.response.FeedDto.flyerCards() = feedItems.filterIsInstance<FlyerFeedItemDto>().map { it.toCard() }

/** Shows the next-flyer tooltip again when the flyer viewer had not been opened for a week. */
class CheckForNextFlyerResetUseCase(private val flyers: FlyerRepository, private val settings: AppSettingsRepository) {
    suspend operator fun invoke() {
        val v = flyers.visits()
        // EPOCH means there was no earlier visit, so a first visit never resets. The gap must
        // exceed 7 days: visits 8 days apart set the flag, exactly 7 days apart do not, and a
        // negative gap never does.
        if (v.previousVisitedAt != Instant.EPOCH && Duration.between(v.previousVisitedAt, v.lastVisitedAt) > Duration.ofDays(7)) {
            settings.update { it.copy(showNextFlyerTooltip = true) }
        }
    }
}

class TrackFlyerPagePageViewUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(pageType: PageType, flyerId: Int, pageNumber: String, isLastPage: Boolean?) {
        runCatching {
            // A null isLastPage goes into the map as a null value; failures are swallowed and
            // nothing is returned.
            api.trackFlyerPageView(mapOf("page_type" to pageType.value, "flyer_id" to flyerId, "page_number" to pageNumber, "is_last_page" to isLastPage))
        }
    }
}

/** Fires tracking pixels: a plain GET of each pixel URL. */
class TrackPixelUseCase(private val api: BrabetorApi) {
    /**
     * Pixels fire one after another in list order; an empty list sends nothing.
     */
    suspend operator fun invoke(flyer: Flyer) = flyer.pixels.forEach { track(it) }

    /**
     * Swallows its own failure, so one broken pixel does not stop the loop.
     */
    suspend fun track(pixelUrl: String) { runCatching { api.trackPixel(pixelUrl) } }
}

// offers

class GetOfferUseCase(private val api: BrabetorApi) {
    /**
     * The shopping-list refresh runs only on a loaded offer and sits outside runCatching, so its
     * failure propagates instead of giving null.
     */
    suspend operator fun invoke(offerId: Int): Offer? = runCatching { api.getOffer(offerId).toOffer() }.getOrNull()?.also { it.refreshShoppingListState() }
}

class GetRelatedTopicsFeedUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(topic: String): SectionState? = runCatching {
        // A blank topic skips the request and yields a section with no items, not null.
        val items = if (topic.isBlank()) emptyList() else api.getTopics(query = topic).feedItems.filterIsInstance<TopicDto>()
        // A topic without a name shows its slug, and missing offer data counts as 0 offers.
        SectionState("related_topics", topic, items = items.map { TopicFeedItem(it.id, it.name ?: it.slug, it.offers?.total ?: 0) })
    }.getOrNull()
}

class GetRelatedOffersFeedUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(offerId: Int): Feed? = runCatching { api.getOffers(relatedToOfferId = offerId, pageSize = ROW).toFeed() }.getOrNull()
}

class GetRelatedOffersUseCase(private val api: BrabetorApi) {
    /**
     * A failure gives an empty list, the same as having no more related offers.
     */
    suspend operator fun invoke(offerId: Int, start: Int, limit: Int = PAGE): List<Offer> =
        runCatching { api.getOffers(relatedToOfferId = offerId, offset = start, pageSize = limit).offers() }.getOrDefault(emptyList())
}

class GetOffersForStoreFeedUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(storeId: Int): Feed? = runCatching { api.getOffers(storeId = storeId, pageSize = ROW).toFeed() }.getOrNull()
}

class GetOffersForStoreUseCase(private val api: BrabetorApi) {
    /**
     * Only sortBy reaches the request; sortOrder serves only as its default.
     */
    suspend operator fun invoke(
        storeId: Int, offset: Int, limit: Int = PAGE,
        sortOrder: String = SortOption.PROMO_NEWEST_LATEST_MODIFIED.key, sortBy: String = sortOrder,
    ): List<Offer> = runCatching { api.getOffers(storeId = storeId, sort = sortBy, offset = offset, pageSize = limit).offers() }.getOrDefault(emptyList())
}

class GetOffersForTopicUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(
        topicId: Int, offset: Int, limit: Int = PAGE, searchQuery: String = "", sortOrder: String = SortOption.PROMO_NEWEST_LATEST_MODIFIED.key,
    ): List<Offer> = runCatching {
        // A blank query is sent as null rather than as blank text.
        api.getOffers(topicId = topicId, query = searchQuery.ifBlank { null }, sort = sortOrder, offset = offset, pageSize = limit).offers()
    }.getOrDefault(emptyList())
}

class GetOffersForTopicFeedUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(topicId: Int): OfferPage? = runCatching { api.getOffers(topicId = topicId, pageSize = ROW).toOfferPage() }.getOrNull()
}

class GetOffersForSearchFeedUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(query: String): OfferPage? = runCatching { api.getOffers(query = query, pageSize = ROW).toOfferPage() }.getOrNull()
}

class GetOffersForSearchUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(query: String, offset: Int, limit: Int = PAGE): List<Offer> =
        runCatching { api.getOffers(query = query, offset = offset, pageSize = limit).offers() }.getOrDefault(emptyList())
}

class GetTopicFromSearchUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(query: String): TopicItem? = runCatching { api.findTopic(query).body()?.toTopicItem() }.getOrNull()
}

class RefreshAllOffersUseCase(private val offers: OfferRepository) {
    /**
     * No runCatching here: a failed sync propagates to the caller.
     */
    suspend operator fun invoke() = offers.sync()
}

// favourites

class GetFavoriteStoresUseCase(
    private val api: BrabetorApi,
    private val favorites: FavoriteRepository,
    private val getOffersForStore: GetOffersForStoreUseCase,
    private val flyers: FlyerRepository,
    private val offers: OfferRepository,
) {
    /** The followed stores, each with its first offers marked seen when their flyer or the offer was viewed. */
    suspend operator fun invoke(withOffers: Boolean = true, forceRefresh: Boolean = false): List<FavoriteStore> {
        // Runs first and outside runCatching, so a failed refresh throws.
        if (forceRefresh) favorites.refresh()
        // The return inside getOrElse leaves invoke itself, so a failed store request gives an
        // empty list.
        val stores = runCatching { api.getFavoriteStores() }.getOrElse { return emptyList() }
        return stores.map { s ->
            val items = if (withOffers) getOffersForStore(s.id, 0, ROW) else emptyList()
            items.forEach { it.isSeen = flyers.isViewed(it.flyerId) || offers.isViewed(it.id) }
            // A missing offersCount falls back to the loaded count: 3 for three loaded offers, or
            // 0 without withOffers.
            FavoriteStore(s.id, s.name, s.logoThumbnail.url, items, s.offersCount ?: items.size).also { it.offers = items }
        }
    }
}

class GetFavoriteTopicsUseCase(private val api: BrabetorApi) {
    /**
     * The position in the response becomes the topic index. Without withOffers the offer page is
     * dropped, and null means the request failed.
     */
    suspend operator fun invoke(withOffers: Boolean): List<TopicItem>? = runCatching { api.getFavoriteTopics() }.getOrNull()
        ?.mapIndexed { i, t -> t.toTopicItem(i).let { if (withOffers) it else it.copy(offerPage = null) } }

    /**
     * A failed request gives no rows. Each section id is the topic id as text, with a count of 0
     * when the topic has no offer page.
     */
    suspend operator fun invoke(): List<FavoriteTopicRow> = invoke(true).orEmpty().map { t ->
        FavoriteTopicRow(t, SectionState(t.id.toString(), t.name, count = t.offerPage?.totalCount ?: 0, items = t.offerPage?.items.orEmpty()))
    }
}

class GetFavoriteStoreSuggestionsUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(): List<StoreSuggestion> = runCatching {
        // Keeps only the store entries of the popular feed; a missing name becomes empty text.
        api.getStores(popular = true).feedItems.filterIsInstance<StoreFeedItemDto>().map { StoreSuggestion(it.id, it.name.orEmpty(), it.logoThumbnail.url) }
    }.getOrDefault(emptyList())
}

class GetPopularTopicsFeedUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(): SectionState? = runCatching {
        val feed = api.getDiscoverFeed("popular_product_keywords")
        val topics = feed.feedItems.filterIsInstance<TopicDto>().mapIndexed { i, t -> t.toTopicItem(i) }
        // Counts feed.total rather than the number of topics loaded, and is marked as shown.
        SectionState(SectionType.POPULAR_TOPICS.key, feed.title.orEmpty(), count = feed.total, isShown = true, items = topics)
    }.getOrNull()
}

class GetPopularTopicsUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(offset: Int = 0): List<TopicItem> = runCatching {
        // Indices continue across pages: with offset 20 the first topic gets index 20.
        api.getTopics(popular = true, offset = offset, pageSize = PAGE).feedItems.filterIsInstance<TopicDto>().mapIndexed { i, t -> t.toTopicItem(offset + i) }
    }.getOrDefault(emptyList())
}

// shared helpers

enum class FeedType(val key: String) { RELATED_OFFERS("related_offers"), STORE_OFFERS("store_offers"), FLYERS("flyers"), OFFERS("offers") }

enum class ButtonAction(val key: String) {
    VIEW_OFFER("view_offer"), OPEN_MY_LIST("open_my_list"), OPEN_FLYER("open_flyer"), OPEN_OFFER("open_offer"), ADD_TO_LIST("add_to_list"),
}

enum class TrackingType(val key: String) { SHOPPING_LIST_ITEM("shopping_list_item"), CLICK_OUT_OFFER("click_out_offer"), OFFER("offer") }

enum class TrackingLabel(val key: String) { VIEW_IN_FLYER("view_in_flyer"), BACK("back") }

enum class TrackingAction(val key: String) { VIEW_OFFER("view_offer") }

enum class TrackingSource(val key: String) { OFFER_SHOPPING_LIST("offer_shopping_list") }

/** Opens the Android share sheet with a text. */
object ShareHelper {
    fun share(activity: Activity, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // Opens a chooser without a title, so the user picks the target app each time.
        activity.startActivity(Intent.createChooser(send, null))
    }
}

/** Builds the links the app shares: an offer is shared by the share URL the backend gives it. */
object DeepLinkBuilder {
    /**
     * Returns value unchanged whatever the type, so callers must pass the finished share URL.
     */
    fun build(type: LinkType, value: String): String = value
}
