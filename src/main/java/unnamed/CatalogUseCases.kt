/*
 * Thin use cases over CatalogRepository for stores, store locations, topics, categories, flyers
 * and offers. Each feed variant asks for the first page (offset 0) and returns the repository's
 * whole page model, null included, so the screen gets totals and paging flags. The matching plain
 * variant asks at a given offset and returns only the items, or an empty list when the repository
 * gives null. A null query selects the non-search list where the search variants pass the user's
 * query.
 */
package unnamed

import nl.brabetor.app.core.data.catalog.CatalogRepository

class GetPopularStoresFeedUseCase(private val repository: CatalogRepository) {
    suspend operator fun invoke(): StoresPage? = repository.stores(null, 0)
}

class GetPopularStoresUseCase(private val repository: CatalogRepository) {
    /**
     * A null result from the repository and an empty page both give an empty list.
     */
    suspend operator fun invoke(offset: Int): List<StoreListItem> = repository.stores(null, offset)?.items.orEmpty()
}

class GetStoreFeedForSearchUseCase(private val repository: CatalogRepository) {
    suspend operator fun invoke(query: String): StoresPage? = repository.stores(query, 0)
}

class GetStoresForSearchUseCase(private val repository: CatalogRepository) {
    suspend operator fun invoke(query: String, offset: Int): List<StoreListItem> = repository.stores(query, offset)?.items.orEmpty()
}

class GetStoreLocationsFeedUseCase(private val repository: CatalogRepository) {
    /**
     * Fetches the first 100 locations sorted by distance; later pages come from
     * GetStoreLocationsUseCase with the sort passed in.
     */
    suspend operator fun invoke(storeId: Int): LocationsPage? =
        repository.storeLocations(storeId, 0, LOCATIONS_PAGE, StoreSortOption.DISTANCE.value())

    companion object {
        const val LOCATIONS_PAGE = 100
    }
}

class GetStoreLocationsUseCase(private val repository: CatalogRepository) {
    suspend operator fun invoke(storeId: Int, offset: Int, limit: Int, sort: String): List<StoreLocationItem> =
        repository.storeLocations(storeId, offset, limit, sort)?.items.orEmpty()
}

class GetPopularWeeklyTopicsFeedUseCase(private val repository: CatalogRepository) {
    suspend operator fun invoke(): CarouselModel? = repository.topics(null, 0)
}

class GetPopularWeeklyTopicsUseCase(private val repository: CatalogRepository) {
    suspend operator fun invoke(offset: Int): List<TopicListItem> = repository.topics(null, offset)?.items.orEmpty()
}

class GetTopicFeedForSearchUseCase(private val repository: CatalogRepository) {
    suspend operator fun invoke(query: String): CarouselModel? = repository.topics(query, 0)
}

class GetTopicsForSearchUseCase(private val repository: CatalogRepository) {
    suspend operator fun invoke(query: String, offset: Int): List<TopicListItem> = repository.topics(query, offset)?.items.orEmpty()
}

class GetCategoriesWithFlyersUseCase(private val repository: CatalogRepository) {
    /**
     * A null result passes straight through from the repository.
     */
    suspend operator fun invoke(): List<Category>? = repository.categoriesWithFlyers()
}

class GetCategoryUseCase(private val repository: CatalogRepository) {
    suspend operator fun invoke(id: Int): Category? = repository.category(id)
}

class GetFlyersFeedUseCase(private val repository: CatalogRepository) {
    suspend operator fun invoke(
        cursor: String? = null,
        pageId: String? = null,
        categoryIds: List<Int> = emptyList(),
        excludedIds: List<Int> = emptyList(),
    ): FeedPage? = repository.flyers(0, cursor, pageId, categoryIds, excludedIds)
}

class GetFlyersUseCase(private val repository: CatalogRepository) {
    suspend operator fun invoke(
        offset: Int,
        cursor: String? = null,
        pageId: String? = null,
        categoryIds: List<Int> = emptyList(),
        excludedIds: List<Int> = emptyList(),
    ): List<PageItem> = repository.flyers(offset, cursor, pageId, categoryIds, excludedIds)?.items.orEmpty()
}

class GetOffersFeedUseCase(private val repository: CatalogRepository) {
    suspend operator fun invoke(cursor: String? = null, pageId: String? = null, categoryIds: List<Int> = emptyList()): FeedPage? =
        repository.offers(0, cursor, pageId, categoryIds)
}

class GetOffersUseCase(private val repository: CatalogRepository) {
    /**
     * page goes where the feed variant passes 0, so a page of 0 asks for the same data as
     * GetOffersFeedUseCase.
     */
    suspend operator fun invoke(page: Int, cursor: String? = null, pageId: String? = null, categoryIds: List<Int> = emptyList()): List<PageItem> =
        repository.offers(page, cursor, pageId, categoryIds)?.items.orEmpty()
}
