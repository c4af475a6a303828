/*
 * Each public method makes one backend call through load, keeps only the feed items of the
 * expected type and maps them to screen items with the feed's totals. Favourite ids are fetched
 * only after a call succeeds. The seen flags come from isViewed per item, and the device position
 * is read before the call. load rethrows coroutine cancellation but turns every other exception
 * into a logged null.
 */
package nl.brabetor.app.core.data.catalog

import android.location.Location
import kotlinx.coroutines.CancellationException
import nl.brabetor.app.core.data.network.BrabetorApi
import nl.brabetor.app.core.data.network.model.response.FeedDto
import nl.brabetor.app.feature.category.data.network.model.response.CategoryDto
import nl.brabetor.app.feature.flyer.data.network.model.response.FlyerFeedItemDto
import nl.brabetor.app.feature.offer.data.network.model.response.OfferFeedItemDto
import nl.brabetor.app.feature.store.data.network.model.response.StoreFeedItemDto
import nl.brabetor.app.feature.store.data.network.model.response.StoreLocationDto
import nl.brabetor.app.feature.topic.data.network.response.TopicDto
import unnamed.CarouselModel
import unnamed.Category
import unnamed.FeedPage
import unnamed.LocationsPage
import unnamed.Logger
import unnamed.PageItem
import unnamed.StoreListItem
import unnamed.StoreLocationItem
import unnamed.StoresPage
import unnamed.TopicListItem

/**
 * Stores, store locations, topics, categories and flyer/offer feeds from the backend; a failed call gives null.
 * Loaded items carry the favourite and "seen" flags known at load time; the screens' flows keep them current.
 */
class CatalogRepository(
    private val api: BrabetorApi,
    private val devicePosition: () -> Location?,
    private val favoriteStoreIds: suspend () -> List<Int> = { emptyList() },
    private val favoriteTopicIds: suspend () -> List<Int> = { emptyList() },
    private val isViewed: (flyerId: Int) -> Boolean = { false },
) {

    // Without a query the backend is asked for "popular" order; with one, no sort is sent. Items
    // of other feed types are dropped, so a page can hold fewer than PAGE_SIZE stores while
    // totalCount stays the feed's total.
    suspend fun stores(query: String?, offset: Int): StoresPage? =
        load { api.getStores(offset, PAGE_SIZE, query, sort = if (query == null) "popular" else null) }?.let { feed ->
            val favorites = favoriteStoreIds()
            val items = feed.feedItems.filterIsInstance<StoreFeedItemDto>().map { StoreListItem(it.id, it.name.orEmpty(), it.logoThumbnail.url) }
            StoresPage(items.onEach { it.isFavorite = it.id in favorites }, totalCount = feed.total)
        }

    suspend fun topics(query: String?, offset: Int): CarouselModel? =
        load { api.getTopics(offset, PAGE_SIZE, query, sort = if (query == null) "popular" else null) }?.let { feed ->
            val favorites = favoriteTopicIds()
            // A topic without a name shows its slug, and one without offers shows 0.
            val items = feed.feedItems.filterIsInstance<TopicDto>().map { TopicListItem(it.id, it.name ?: it.slug, it.offers?.total ?: 0, it.logo) }
            CarouselModel(items.onEach { it.isFavorite = it.id in favorites }, totalCount = feed.total)
        }

    /** Nearest first from the device position (the backend's default city when the position is unknown). */
    suspend fun storeLocations(storeId: Int, offset: Int, limit: Int, sort: String): LocationsPage? {
        // Read once before the call; when it is null, both lat and lon are left off the request.
        val position = devicePosition()
        return load { api.getStoreLocations(storeId, offset, limit, sort, position?.latitude, position?.longitude) }?.let { feed ->
            val items = feed.feedItems.filterIsInstance<StoreLocationDto>().map {
                StoreLocationItem(it.id, it.address.street, it.address.zipcode, it.address.city, it.distance)
            }
            LocationsPage(items, feed.offset, feed.total)
        }
    }

    // CATEGORY_FLYERS caps flyers per category; favourite ids are fetched once and shared by every
    // category.
    suspend fun categoriesWithFlyers(): List<Category>? = load { api.getCategories(withFlyers = true, flyersLimit = CATEGORY_FLYERS) }
        ?.let { list -> favoriteStoreIds().let { favorites -> list.map { it.toCategory(favorites) } } }

    suspend fun category(id: Int): Category? = load { api.getCategory(id) }?.toCategory(favoriteStoreIds())

    // Empty id lists become null, which Retrofit leaves out of the query.
    suspend fun flyers(offset: Int, cursor: String?, pageId: String?, categoryIds: List<Int>, excludedIds: List<Int> = emptyList()): FeedPage? =
        load { api.getFlyers(offset, PAGE_SIZE, cursor, categoryIds = categoryIds.ifEmpty { null }, excludedIds = excludedIds.ifEmpty { null }, pageId = pageId) }
            ?.page(pageId)

    suspend fun offers(offset: Int, cursor: String?, pageId: String?, categoryIds: List<Int>): FeedPage? =
        load { api.getOffers(offset, PAGE_SIZE, cursor, categoryIds = categoryIds.ifEmpty { null }, pageId = pageId) }?.page(pageId)

    // Flyers and offers may be mixed in one feed, and other item types are skipped; the feed's
    // scrollId is carried into the page next to total.
    private suspend fun FeedDto.page(pageId: String?) = FeedPage(
        marked(feedItems.mapNotNull {
            when (it) {
                is FlyerFeedItemDto -> it.toItem(pageId)
                is OfferFeedItemDto -> PageItem(it.id, it.imageAltText ?: it.slug, it.offerPrice, it.imageThumbnail?.url, it.store.id, pageId)
                else -> null
            }
        }, favoriteStoreIds()),
        total, scrollId,
    )

    // Sets flags on the given list and returns that same list: favourite by store id, seen by item
    // id.
    private fun marked(items: List<PageItem>, favorites: List<Int>) = items.onEach {
        it.isFavorite = it.storeId in favorites
        it.isSeen = isViewed(it.id)
    }

    // take(10) keeps at most the first 10 characters of period.end, so a yyyy-MM-ddTHH:mm value
    // shows only its yyyy-MM-dd part; shorter values are kept whole.
    private fun FlyerFeedItemDto.toItem(pageId: String?) = PageItem(id, storeName, "until " + period.end.take(10), coverThumbnail.url, storeId, pageId)

    // Category flyers carry no page id. The name falls back to the slug, and the title and
    // analytics key fall back through the name to the slug.
    private fun CategoryDto.toCategory(favorites: List<Int>) =
        Category(id, name ?: slug, image?.url, flyers?.map { it.toItem(null) }?.let { marked(it, favorites) }, title ?: name ?: slug, analyticsKey ?: slug)

    // CancellationException is caught and rethrown first because it is also an Exception and would
    // otherwise become null, and a cancelled coroutine would carry on as if the call had merely
    // failed.
    private suspend fun <T> load(call: suspend () -> T): T? = try {
        call()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Logger.error(e)
        null
    }

    companion object {
        const val PAGE_SIZE = 10
        const val CATEGORY_FLYERS = 10
    }
}
