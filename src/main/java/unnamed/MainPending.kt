// Types of the catalog (issues 6, 7) and start (issues 5, 10) areas that the main window uses before
// those areas land on main; their owners' definitions replace this file (and di/MainPendingModules.kt).
package unnamed

import nl.brabetor.app.core.data.network.BrabetorApi
import nl.brabetor.app.feature.topic.data.network.response.TopicDto

class TopicListItem(val id: Int, val name: String, val offerCount: Int, val logoUrl: String?)

class GetTopicsForSearchUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(query: String, offset: Int): List<TopicListItem> = runCatching {
        api.getTopics(offset = offset, query = query).feedItems.filterIsInstance<TopicDto>().map { it.toTopicListItem() }
    }.getOrDefault(emptyList())
}

class PutFavoriteStoresUseCase(private val favorites: FavoriteRepository) { suspend operator fun invoke(ids: IntArray) = favorites.putStores(ids) }
class DeleteFavoriteStoresUseCase(private val favorites: FavoriteRepository) { suspend operator fun invoke(ids: IntArray) = favorites.deleteStores(ids) }
class PutFavoriteTopicsUseCase(private val favorites: FavoriteRepository) { suspend operator fun invoke(ids: IntArray) = favorites.putTopics(ids) }
class DeleteFavoriteTopicsUseCase(private val favorites: FavoriteRepository) { suspend operator fun invoke(ids: IntArray) = favorites.deleteTopics(ids) }

class PutNotificationSettingsUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(enabled: Boolean) { runCatching { api.putNotificationSettings(enabled) } }
}
