/*
 * Turns backend search and feed responses into app models for the search screen, and keeps the
 * device's recent searches. The general search asks once for the first page of offers, flyers and
 * topics, and uses each section's total to tell whether more pages exist; flyers alone are then
 * paged by offset. RecentSearchRepository caches the recent list in a state flow that its first
 * collector fills and every store refreshes, so open screens see a new query at once. Backend
 * failures become null, an empty list or nothing at all rather than exceptions.
 */
package unnamed

import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import nl.brabetor.app.core.data.network.BrabetorApi
import nl.brabetor.app.feature.flyer.data.network.model.response.FlyerFeedItemDto
import nl.brabetor.app.feature.offer.data.network.model.response.OfferFeedItemDto
import nl.brabetor.app.feature.topic.data.network.response.TopicDto

/**
 * Page size of every search request here, so it is also the size of the first page that the
 * has-more checks compare against.
 */
private const val SEARCH_PAGE = 10
/**
 * Passed to the DAO as the number of recent searches to read.
 */
private const val RECENT_SEARCHES = 10

/**
 * isClickOut is true only for a non-null, non-blank clickOutUrl.
 */
fun FlyerFeedItemDto.toFlyerFeedItem() = FlyerFeedItem(
    flyerId = id, storeId = storeId, storeName = storeName, coverUrl = coverThumbnail.url, validUntil = period.end,
    isClickOut = !clickOutUrl.isNullOrBlank(), clickOutUrl = clickOutUrl,
)

/**
 * The name falls back to the slug, and the offer count falls back to 0 when the topic has no
 * offers block.
 */
fun TopicDto.toTopicListItem() = TopicListItem(id, name ?: slug, offers?.total ?: 0, logo)

/** Searches offers, flyers and topics at once (first page of each). Null when the backend cannot be reached. */
class GetGeneralSearchResultUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(query: String): SearchResults? = runCatching {
        // Sections are keyed by handle, and a duplicate handle keeps the last one. A missing
        // handle yields no items and a total of 0.
        val hits = api.search(query, SEARCH_PAGE).associateBy { it.handle }
        fun total(handle: String) = hits[handle]?.total ?: 0
        // Items of any other type in a section are dropped by filterIsInstance.
        val flyers = hits["flyers"]?.items.orEmpty().filterIsInstance<FlyerFeedItemDto>().map { it.toFlyerFeedItem() }
        val offers = hits["offers"]?.items.orEmpty().filterIsInstance<OfferFeedItemDto>().map { it.toOffer() }
        val topics = hits["topics"]?.items.orEmpty().filterIsInstance<TopicDto>().map { it.toTopicListItem() }
        // More exists when fewer items came back than the section's total. For example, 10 flyers
        // against a total of 37 gives true, and 10 against 10 gives false.
        SearchResults(
            flyers = flyers, offers = offers, topics = topics,
            hasMoreFlyers = flyers.size < total("flyers"), hasMoreOffers = offers.size < total("offers"), hasMoreTopics = topics.size < total("topics"),
        )
    }.onFailure { Logger.debug("Search failed: ${it.message}") }.getOrNull()
}

class GetFlyersForSearchUseCase(private val api: BrabetorApi) {
    /**
     * Any failure returns an empty list, which looks the same as an offset past the end.
     */
    suspend operator fun invoke(query: String, offset: Int): List<FlyerFeedItem> = runCatching {
        api.getFlyers(offset = offset, pageSize = SEARCH_PAGE, query = query).feedItems.filterIsInstance<FlyerFeedItemDto>().map { it.toFlyerFeedItem() }
    }.getOrDefault(emptyList())
}

class GetPopularSearchesUseCase(private val api: BrabetorApi) {
    /**
     * This is a cold flow: each collection calls the backend again and emits one list, which is
     * empty on failure.
     */
    operator fun invoke(): Flow<List<String>> = flow { emit(runCatching { api.getPopularSearches() }.getOrDefault(emptyList())) }
}

/** The last searches on this device (table recent_search_query), newest first. */
class RecentSearchRepository(private val dao: () -> RecentSearchQueryDao) {
    /**
     * Null means not loaded yet, which keeps "never read" apart from an empty history.
     */
    private val recent = MutableStateFlow<List<String>?>(null)

    /**
     * Only a collector arriving while the value is null triggers the database read. The null
     * itself is never emitted, so collectors see only real lists.
     */
    val searches: Flow<List<String>> = flow {
        if (recent.value == null) reload()
        recent.collect { if (it != null) emit(it) }
    }

    suspend fun store(query: String) {
        // The query is trimmed and stored with the current instant as ISO-8601 text. The reload
        // afterwards pushes the new list to every collector.
        withContext(Dispatchers.IO) { dao().upsert(query.trim(), Instant.now().toString()) }
        reload()
    }

    private suspend fun reload() { recent.value = withContext(Dispatchers.IO) { dao().getRecent(RECENT_SEARCHES) } }
}

class GetRecentSearchesUseCase(private val repository: RecentSearchRepository) {
    operator fun invoke(): Flow<List<String>> = repository.searches
}

class StoreRecentSearchUseCase(private val repository: RecentSearchRepository) {
    suspend operator fun invoke(query: String) = repository.store(query)
}

class TrackSearchImpressionUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(query: String, tag: TrackingTag) {
        // Nothing is sent without analytics permission, and a failed call is ignored.
        if (!Analytics.isAllowed()) return
        runCatching { api.trackSearchImpression(mapOf("query" to query, "tag" to tag.value)) }
    }
}

class TrackNotificationOpenUseCase(private val api: BrabetorApi) {
    /**
     * The api takes the id before the type, the reverse of this invoke's parameters. Failures are
     * ignored.
     */
    suspend operator fun invoke(type: String, id: String) { runCatching { api.trackNotificationOpen(id, type) } }
}

class RegisterPushNotificationClickUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(id: String, type: String) { runCatching { api.registerNotificationClick(id, type) } }
}
