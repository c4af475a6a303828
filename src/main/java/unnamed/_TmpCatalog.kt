package unnamed
// TEMPORARY: stands in for browse's and core's pending classes; deleted before merging main.
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
enum class FeedType(val key: String) { RELATED_OFFERS("related_offers"), STORE_OFFERS("store_offers"), FLYERS("flyers"), OFFERS("offers") }
class FavoriteRepository {
    private val stores = MutableStateFlow(emptyList<Int>()); private val topics = MutableStateFlow(emptyList<Int>())
    fun favorites(): Flow<List<Int>> = stores
    val favorites: Flow<List<Int>> get() = stores
    fun favoriteChanges(): Flow<List<Int>> = topics
    suspend fun putStores(ids: IntArray) = true
    suspend fun deleteStores(ids: IntArray) = true
    suspend fun putTopics(ids: IntArray) = true
    suspend fun deleteTopics(ids: IntArray) = true
}
class FlyerRepository { fun flyerStates(): Flow<MutableMap<String, Any>> = MutableStateFlow(mutableMapOf()); fun isViewed(flyerId: Int?) = false }
class ShoppingListRepository { suspend fun refresh(force: Boolean = false): Boolean = true }
object FavoriteStoreMarker { fun markFavorites(items: List<StoreListItem>, favoriteStoreIds: List<*>) = items.forEach { it.isFavorite = it.id in favoriteStoreIds } }
