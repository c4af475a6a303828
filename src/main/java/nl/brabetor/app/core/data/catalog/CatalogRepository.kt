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

/** Stores, store locations, topics, categories and flyer/offer feeds from the backend; a failed call gives null. */
class CatalogRepository(private val api: BrabetorApi, private val devicePosition: () -> Location?) {

    suspend fun stores(query: String?, offset: Int): StoresPage? =
        load { api.getStores(offset, PAGE_SIZE, query, sort = if (query == null) "popular" else null) }?.let { feed ->
            StoresPage(feed.feedItems.filterIsInstance<StoreFeedItemDto>().map { StoreListItem(it.id, it.name.orEmpty(), it.logoThumbnail.url) }, totalCount = feed.total)
        }

    suspend fun topics(query: String?, offset: Int): CarouselModel? =
        load { api.getTopics(offset, PAGE_SIZE, query, sort = if (query == null) "popular" else null) }?.let { feed ->
            CarouselModel(feed.feedItems.filterIsInstance<TopicDto>().map { TopicListItem(it.id, it.name ?: it.slug, it.offers?.total ?: 0, it.logo) }, totalCount = feed.total)
        }

    /** Nearest first from the device position (the backend's default city when the position is unknown). */
    suspend fun storeLocations(storeId: Int, offset: Int, limit: Int, sort: String): LocationsPage? {
        val position = devicePosition()
        return load { api.getStoreLocations(storeId, offset, limit, sort, position?.latitude, position?.longitude) }?.let { feed ->
            val items = feed.feedItems.filterIsInstance<StoreLocationDto>().map {
                StoreLocationItem(it.id, it.address.street, it.address.zipcode, it.address.city, it.distance)
            }
            LocationsPage(items, feed.offset, feed.total)
        }
    }

    suspend fun categoriesWithFlyers(): List<Category>? = load { api.getCategories(withFlyers = true, flyersLimit = CATEGORY_FLYERS) }?.map { it.toCategory() }

    suspend fun category(id: Int): Category? = load { api.getCategory(id) }?.toCategory()

    suspend fun flyers(offset: Int, cursor: String?, pageId: String?, categoryIds: List<Int>, excludedIds: List<Int> = emptyList()): FeedPage? =
        load { api.getFlyers(offset, PAGE_SIZE, cursor, categoryIds = categoryIds.ifEmpty { null }, excludedIds = excludedIds.ifEmpty { null }, pageId = pageId) }
            ?.page(pageId)

    suspend fun offers(offset: Int, cursor: String?, pageId: String?, categoryIds: List<Int>): FeedPage? =
        load { api.getOffers(offset, PAGE_SIZE, cursor, categoryIds = categoryIds.ifEmpty { null }, pageId = pageId) }?.page(pageId)

    private fun FeedDto.page(pageId: String?) = FeedPage(
        feedItems.mapNotNull {
            when (it) {
                is FlyerFeedItemDto -> it.toItem(pageId)
                is OfferFeedItemDto -> PageItem(it.id, it.imageAltText ?: it.slug, it.offerPrice, it.imageThumbnail?.url, it.store.id, pageId)
                else -> null
            }
        },
        total, scrollId,
    )

    private fun FlyerFeedItemDto.toItem(pageId: String?) = PageItem(id, storeName, "until " + period.end.take(10), coverThumbnail.url, storeId, pageId)

    private fun CategoryDto.toCategory() =
        Category(id, name ?: slug, image?.url, flyers?.map { it.toItem(null) }, title ?: name ?: slug, analyticsKey ?: slug)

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
