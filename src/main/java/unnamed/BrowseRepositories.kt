/*
 * Keeps what the browse screens read: the followed store and topic ids mirrored from the backend,
 * the viewed flyers, the viewed offers and the seen stories stored in SharedPreferences, and the
 * fetched stories held in memory. The DTO mappers at the end turn backend answers into app models.
 * FavoriteRepository loads on the first subscription or getter, and it edits its lists only after
 * the backend accepts a change. FlyerRepository and OfferRepository hold a StateFlow and write
 * each change back to the preferences. getStories returns nothing until fetchStories has
 * succeeded.
 */
package unnamed

import android.content.SharedPreferences
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.Response
import nl.brabetor.app.core.data.network.BrabetorApi
import nl.brabetor.app.core.data.network.model.response.FeedDto
import nl.brabetor.app.core.data.network.FlyerDto
import nl.brabetor.app.feature.flyer.data.network.model.response.FlyerFeedItemDto
import nl.brabetor.app.feature.offer.data.network.model.response.OfferDto
import nl.brabetor.app.feature.offer.data.network.model.response.OfferFeedItemDto
import nl.brabetor.app.feature.story.data.model.response.StoryDto
import nl.brabetor.app.feature.topic.data.network.response.TopicDto

/** The followed stores and topics of the user (or guest), kept by the backend and mirrored here as flows. */
class FavoriteRepository(private val api: BrabetorApi) {
    /**
     * A single lock covers both refresh and change, so a reload and an edit never interleave their
     * list writes.
     */
    private val mutex = Mutex()
    /**
     * Set only when both lists have loaded; after a failure, the next subscriber or getter tries
     * again.
     */
    private var loaded = false
    private val storeIds = MutableStateFlow(emptyList<Int>())
    private val topicIds = MutableStateFlow(emptyList<Int>())
    /**
     * Every new collector triggers ensureLoaded, which keeps loading from the backend until one
     * load has succeeded.
     */
    private val stores = storeIds.onSubscription { ensureLoaded() }
    private val topics = topicIds.onSubscription { ensureLoaded() }

    fun favorites(): Flow<List<Int>> = stores
    val favorites: Flow<List<Int>> get() = stores
    fun favoriteChanges(): Flow<List<Int>> = topics
    fun favoriteStoreIdsFlow() = stores.map { ids -> ids.map(::FavoriteStoreId) }
    fun favoriteTopicIdsFlow() = topics.map { ids -> ids.map(::FavoriteTopicId) }
    fun observeFavoriteStores() = stores.map { ids -> ids.map { FavoriteStore(it, "") } }
    fun favoritesFlow() = stores.map { ids -> ids.map { Favorite(it) } }
    /**
     * Stores come first, then topics, and the list re-emits when either one changes.
     */
    fun observeFavorites(): Flow<List<Favorite>> =
        combine(stores, topics) { s, t -> s.map { Favorite(it) } + t.map { Favorite(it, it) } }

    /**
     * These getters wait for the first load; if it fails, they return whatever the lists hold,
     * which is empty at first.
     */
    suspend fun getFavoriteStoreIds() = ensureLoaded().let { storeIds.value.map(::FavoriteStoreId) }
    suspend fun getFavoriteTopicIds() = ensureLoaded().let { topicIds.value.map(::FavoriteTopicId) }
    suspend fun getFavoriteStores() = ensureLoaded().let { storeIds.value.map { FavoriteStore(it, "") } }
    suspend fun getFavorites() = ensureLoaded().let { storeIds.value.map { Favorite(it) } }

    /** Reloads both lists from the backend; on failure the known lists stay. */
    suspend fun refresh(): Boolean = mutex.withLock {
        runCatching {
            // Stores are written before topics are fetched: if the topic call fails, the new store
            // list stays, the topics keep their old value, and loaded stays false.
            storeIds.value = api.getFavoriteStores().map { it.id }
            topicIds.value = api.getFavoriteTopics().map { it.id }
            loaded = true
        }.isSuccess
    }

    suspend fun putStores(ids: IntArray) = change(storeIds, ids, true) { api.putFavoriteStores(it) }
    suspend fun deleteStores(ids: IntArray) = change(storeIds, ids, false) { api.deleteFavoriteStores(it) }
    suspend fun putTopics(ids: IntArray) = change(topicIds, ids, true) { api.putFavoriteTopics(it) }
    suspend fun deleteTopics(ids: IntArray) = change(topicIds, ids, false) { api.deleteFavoriteTopics(it) }

    private suspend fun ensureLoaded() { if (!loaded) refresh() }

    private suspend fun change(flow: MutableStateFlow<List<Int>>, ids: IntArray, add: Boolean, call: suspend (List<Int>) -> Response<*>) = mutex.withLock {
        // A call that throws counts as false. Examples of an accepted change: adding [2,3] to
        // [1,2] gives [1,2,3], and deleting [2] from [1,2,3] gives [1,3].
        runCatching { call(ids.toList()).isSuccessful }.getOrDefault(false).also { ok ->
            if (ok) flow.update { cur -> if (add) (cur + ids.toList()).distinct() else cur - ids.toSet() }
        }
    }
}

/** Flyer visits and the flyers the user has viewed (flyer id to store id), kept on the device. */
class FlyerRepository(private val prefs: SharedPreferences) {
    /**
     * Read once at construction, where a missing visit time gives 0, which is Instant.EPOCH.
     * Viewed flyers are stored as "flyerId:storeId" strings, so "12:34" becomes "12" to 34.
     */
    private val state = MutableStateFlow(
        FlyerVisits(
            Instant.ofEpochMilli(prefs.getLong("flyer_last_visit", 0)), Instant.ofEpochMilli(prefs.getLong("flyer_previous_visit", 0)),
            prefs.getStringSet("viewed_flyers", emptySet())!!.associate { it.substringBefore(':') to it.substringAfter(':').toLong() },
        ),
    )

    fun flyerStates(): Flow<MutableMap<String, Any>> = state.map { it.viewed.toMutableMap<String, Any>() }
    fun observeFlyers() = flyerStates()
    /**
     * The distinct store ids of the viewed flyers: {"1":5,"2":5,"3":7} gives [5,7].
     */
    fun flyers(): Flow<List<Int>> = state.map { s -> s.viewed.values.map { it.toInt() }.distinct() }
    fun visits() = state.value
    fun isViewed(flyerId: Int?) = state.value.viewed.containsKey(flyerId.toString())

    suspend fun update(transform: (FlyerVisits) -> FlyerVisits) {
        // When the transform moves lastVisitedAt, the old value becomes previousVisitedAt, so
        // moving last from 10:00 to 11:00 leaves previous at 10:00. A change to previousVisitedAt
        // alone is kept as given.
        state.update { old -> transform(old).let { if (it.lastVisitedAt != old.lastVisitedAt) it.copy(previousVisitedAt = old.lastVisitedAt) else it } }
        val s = state.value
        // The whole state is written back each time, and apply saves it in the background.
        prefs.edit().putLong("flyer_last_visit", s.lastVisitedAt.toEpochMilli()).putLong("flyer_previous_visit", s.previousVisitedAt.toEpochMilli())
            .putStringSet("viewed_flyers", s.viewed.map { "${it.key}:${it.value}" }.toSet()).apply()
    }

    suspend fun saveViewedFlyer(flyer: Flyer) = update { it.copy(viewed = it.viewed + (flyer.id.toString() to flyer.storeId.toLong())) }
}

/** The offers the user has viewed, kept on the device. */
class OfferRepository(private val prefs: SharedPreferences) {
    /**
     * Empty until sync reads the preferences, so isViewed is false for every offer before that.
     */
    private val viewed = MutableStateFlow(emptyList<Int>())

    fun observeOfferUpdates(): Flow<List<Any>> = viewed
    fun observeOffers(): Flow<List<Any>> = viewed
    fun savedOffers(): Flow<MutableList<Any>> = viewed.map { it.toMutableList() }
    fun isViewed(offerId: Int) = offerId in viewed.value

    suspend fun sync() { viewed.value = prefs.getStringSet("viewed_offers", emptySet())!!.mapNotNull { it.toIntOrNull() } }

    suspend fun saveViewed(offer: Offer) {
        viewed.update { (it + offer.id).distinct() }
        prefs.edit().putStringSet("viewed_offers", viewed.value.map { it.toString() }.toSet()).apply()
    }
}

/** Stories from the backend, with the progress of this session and the stories seen (kept on the device). */
class StoryRepository(private val api: BrabetorApi, private val prefs: SharedPreferences) {
    /**
     * Held only in memory. It is empty until fetchStories succeeds, and a failed fetch keeps the
     * last list.
     */
    private var stories = emptyList<Story>()
    /**
     * Progress saved in this session, by storyId, which getStories uses instead of the fetched
     * story; it is lost with the process.
     */
    private val saved = mutableMapOf<String, Story>()

    suspend fun fetchStories() {
        runCatching { api.getStories() }.onSuccess { list -> stories = list.map { it.toStory() } }
    }

    suspend fun getStories(): List<Story> {
        val seen = seenIds()
        // isSeen always comes from the preferences, even for a saved copy.
        return stories.map { s -> (saved[s.storyId] ?: s).copy(isSeen = s.storyId in seen) }
    }

    /**
     * The ad is dropped from the saved copy.
     */
    suspend fun saveStory(story: Story) { saved[story.storyId] = story.copy(ad = null) }

    /**
     * Builds a new set from the stored one plus this id, rather than changing the set that the
     * preferences returned.
     */
    suspend fun markAsSeen(story: Story) { prefs.edit().putStringSet("seen_stories", seenIds() + story.storyId).apply() }

    /**
     * Failures are ignored, and the seen state on the device is not touched.
     */
    suspend fun notifySeen(story: Story) { runCatching { api.markStorySeen(story.storyId) } }

    private fun seenIds() = prefs.getStringSet("seen_stories", emptySet())!!.toSet()
}

// DTO to model

fun FlyerDto.toFlyer() = Flyer(
    id, storeId, storeName, shareCode,
    pages.mapIndexed { i, p ->
        // Click-out buttons open their link; they name no offer (0).
        val clickOuts = p.clickOutButtonData?.buttons.orEmpty().mapNotNull { b -> b.link?.let { Hotspot(0, true, it, b.x, b.y) } }
        // Without hotspot data, the page size is 0 by 0 and only the click-out buttons remain.
        val h = p.hotspotData
        // Page numbers start at 1 and follow list order, and the click-out buttons come after the
        // offer hotspots.
        FlyerPage(p.id, p.flyerId, i + 1, p.pageLrg.url, Hotspots(h?.pageWidth ?: 0, h?.pageHeight ?: 0, h?.items.orEmpty().map { Hotspot(it.offerId, x = it.x, y = it.y, width = it.width, height = it.height) } + clickOuts))
    },
    pageCount = pageCount, categoryId = categoryId, validUntil = period.end, pixels = trackingPixels,
)

fun FlyerFeedItemDto.toCard() = FlyerCard(id, storeId, storeName, coverThumbnail.url, period.end)

fun OfferFeedItemDto.toOffer() = Offer(
    offerId = id, name = imageAltText, subTitle = subTitle, image = imageThumbnail?.url, startDate = validPeriod.start,
    endDate = validPeriod.end, oldPrice = normalPrice, price = offerPrice, discount = discount(normalPrice, offerPrice),
    storeId = store.id, storeName = store.name, storeLogo = store.logoThumbnail.url, flyerId = flyerId, flyerPage = flyerPageId,
)

fun OfferDto.toOffer() = Offer(
    offerId = id, name = name, subTitle = subTitle, description = description, image = image?.url, startDate = validPeriod.start,
    endDate = validPeriod.end, oldPrice = normalPrice, price = offerPrice, discount = discount(normalPrice, offerPrice),
    productLink = externalUrl, clickoutUrl = externalUrl, storeId = store.id, storeName = store.name, storeLogo = store.logoThumbnailUrl?.url,
    flyerId = flyer?.id, flyerPage = flyer?.pageId, shareUrl = shareUrl, topicName = topicName.orEmpty(),
)

fun FeedDto.offers() = feedItems.filterIsInstance<OfferFeedItemDto>().map { it.toOffer() }

fun FeedDto.toFeed() = Feed(offers(), total)

fun FeedDto.toOfferPage() = OfferPage(offset, total, offers())

/**
 * The name falls back to the slug; without offers, the page is absent and the count is 0.
 */
fun TopicDto.toTopicItem(order: Int = 0) =
    TopicItem(id, name ?: slug, offers?.let { o -> OfferPage(0, o.total, o.offers.map { it.toOffer() }) }, order, offers?.total ?: 0)

fun StoryDto.toStory(): Story {
    val slides = pages.map { p ->
        val url = p.url
        // Every slide takes the story's objectType: "offer" gives offer pages, and anything else
        // gives flyer pages.
        if (objectType == "offer") StorySlide.OfferPage(url, p.objectId, p.offerFlyerId, p.offerFlyerPageId)
        else StorySlide.FlyerPage(url, p.objectId, p.offerFlyerId, p.offerFlyerPageId)
    }
    val info = displayInfo
    return Story(
        id, title, objectType, objectId, slides, pixels = trackingPixels,
        header = info?.let { StoryHeader(it.title, StoryStore(it.storeInfo.id, it.storeInfo.logoUrl), it.endValid) },
    )
}

/**
 * Example: a normal price of "2.50" and a price of "2.00" give 0.5*100/2.5 = 20, so "-20%".
 */
private fun discount(normal: String?, price: String?): String? {
    val n = normal?.toDoubleOrNull() ?: return null
    val p = price?.toDoubleOrNull() ?: return null
    // Null when either price is missing or not a number, when the price is not lower, or when the
    // normal price is not above 0; Math.round rounds half up.
    return if (n > p && n > 0) "-${Math.round((n - p) * 100 / n)}%" else null
}
