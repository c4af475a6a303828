/*
 * Models the shopping list and its item screens, and keeps the list in a Room table that is synced
 * with the backend. Adds, removals and offer refreshes go through change, which works in three
 * steps. Under a mutex it edits rows in one transaction and republishes the non-deleted rows as
 * ShoppingListItem values. It then asks for a forced sync. Removals are soft deletes flagged
 * deleted, so the sync can report them, and a successful sync replaces the whole table with the
 * backend's list. All observers share one state flow loaded by the first subscriber, and counts
 * and offer-to-entry maps are derived from it.
 */
package unnamed

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import nl.brabetor.app.core.data.database.BrabetorDatabase
import nl.brabetor.app.core.data.database.entity.RecentShoppingListSearchQueryEntity
import nl.brabetor.app.core.data.network.BrabetorApi
import nl.brabetor.app.core.network.ConnectionManager
import nl.brabetor.app.feature.shopping_list.data.model.entity.ShoppingListItemEntity
import nl.brabetor.app.feature.shopping_list.data.network.model.request.UpdatedListItemDto

/** An entry of the shopping list: a free-text item or an offer. */
data class ShoppingListItem(
    val id: String,
    val name: String,
    val amount: Int = 1,
    val offerId: Int? = null,
    val offerName: String? = null,
    val offerPrice: String? = null,
    val normalPrice: String? = null,
    val offerImage: String? = null,
    val validFrom: String? = null,
    val validUntil: String? = null,
    val storeId: Int = -1,
    val storeName: String? = null,
    val offersForTopic: Int = 0,
    val completed: Boolean = false,
) {
    /**
     * An entry is an offer exactly when it has an offerId; text items have none.
     */
    val isOffer get() = offerId != null
    /**
     * Text items have no numeric id, so the string id's hash is used with its sign bit cleared to
     * keep it non-negative. For example, a hash of -5 becomes 2147483643.
     */
    val trackingId get() = offerId ?: (id.hashCode() and Int.MAX_VALUE)

    /**
     * A text item maps to offerId -1. isOnList is set after construction, and shoppingListInfo
     * carries the entry id and amount.
     */
    fun toOffer() = Offer(
        offerId = offerId ?: -1, name = offerName, image = offerImage, startDate = validFrom, endDate = validUntil,
        oldPrice = normalPrice, price = offerPrice, storeId = storeId, storeName = storeName,
        shoppingListInfo = ShoppingListInfo(id, amount),
    ).also { it.isOnList = true }
}

/** The text item shown on its screen; name is what offers are searched by. */
data class ShoppingTopic(val name: String = "", val title: String = "", var imageUrl: String? = null, var description: String? = null) {
    /**
     * This is Compose state, so screens reading it recompose when it changes. Because it is
     * declared in the body, it is not part of equals, hashCode or copy.
     */
    var isOnList by mutableStateOf(false)
}

data class TopicShoppingItemArgs(val title: String, val imageUrl: String? = null, val description: String? = null, val itemId: Int? = null)

/**
 * The page stays null until offers have loaded.
 */
data class TopicShoppingItemScreenState(val topic: ShoppingTopic = ShoppingTopic(), val page: OfferPage? = null, val isLoading: Boolean = false)

sealed interface TopicShoppingItemEvent {
    data object OpenItem : TopicShoppingItemEvent
    data object SaveSearchQuery : TopicShoppingItemEvent
    data object LoadMoreOffers : TopicShoppingItemEvent
}

/**
 * Every field except offerId has a default.
 */
data class OfferShoppingItemScreenArgs(
    val offerId: String?,
    val image: String? = null,
    val endDate: String? = null,
    val oldPrice: String? = null,
    val productLink: String? = null,
    val shoppingListId: String? = null,
    val shoppingListQuantity: Int = 0,
    val clickoutUrl: String? = null,
    val startDate: String? = null,
    val price: String? = null,
    val discount: String? = null,
    val state: String? = null,
    val itemId: Int? = null,
)

data class OfferShoppingItemScreenState(
    val offer: Offer = Offer(),
    val state: String? = null,
    val isLoading: Boolean = false,
    val offerTopics: SectionState? = null,
    val relatedOffers: RelatedOffersState? = null,
)

sealed interface OfferShoppingItemEvent {
    data object NavigateBack : OfferShoppingItemEvent
    data object RefreshShoppingListCount : OfferShoppingItemEvent
    data object LoadMoreRelatedOffers : OfferShoppingItemEvent
    data object NavigateToShoppingListScreen : OfferShoppingItemEvent
    data object AddToShoppingList : OfferShoppingItemEvent
    data object ViewInFlyer : OfferShoppingItemEvent
    data object CloseOffer : OfferShoppingItemEvent
}

sealed interface OfferShoppingItemEffect {
    data object NavigateBack : OfferShoppingItemEffect
    data class Navigate(val direction: NavigationDirection) : OfferShoppingItemEffect
}

/**
 * The shopping list, kept in Room (my_list_item) and synced with the backend when online: every row
 * is sent (removed rows as deleted) and the backend's list replaces the local one.
 */
class ShoppingListRepository(
    private val db: BrabetorDatabase,
    private val api: BrabetorApi,
    private val connectionManager: ConnectionManager,
    private val getOffer: suspend (Int) -> Offer?,
) {
    /**
     * This is a getter, so the dao is fetched from the database on each use.
     */
    private val dao get() = db.myListItemDao()
    private val mutex = Mutex()
    /**
     * Null until the first load, and every public flow is derived from it.
     */
    private val state = MutableStateFlow<List<ShoppingListItem>?>(null)
    /**
     * A subscriber arriving while nothing is loaded triggers a locked reload. filterNotNull hides
     * the initial null.
     */
    private val all: Flow<List<ShoppingListItem>> = state.onSubscription { if (state.value == null) mutex.withLock { reload() } }.filterNotNull()
    /**
     * Covers offer entries only, mapping the offerId as text to the entry id. If two entries share
     * an offer, the later one wins.
     */
    private val offerStates = all.map { list -> list.filter { it.isOffer }.associate { it.offerId.toString() to it.id } }

    /**
     * These accessors all return the same shared flow.
     */
    fun observeItems() = all
    fun observeListItems() = all
    fun items() = all
    fun observeShoppingListItems() = all
    /**
     * Emits only when the number of entries changes, not when an amount changes.
     */
    fun observeItemCount() = all.map { it.size }.distinctUntilChanged()
    fun observeItemStates(): Flow<Map<String, String?>> = offerStates
    fun observeShoppingList(): Flow<Map<String, String?>> = offerStates
    fun observeOffersMetadata(): Flow<Map<String, String?>> = offerStates
    /**
     * Covers offer entries only, each converted to an Offer already marked as on the list.
     */
    fun shoppingListItems(): Flow<List<OfferItem>> = all.map { list -> list.filter { it.isOffer }.map { it.toOffer() } }

    /**
     * Runs under the lock so it never reads halfway through an edit, and loads when nothing is
     * cached.
     */
    suspend fun getItems(): List<ShoppingListItem> = mutex.withLock { state.value ?: reload() }

    suspend fun addOffer(offer: Offer, amount: Int) = change {
        // Deleted rows are skipped, so adding a removed offer again creates a fresh row instead of
        // reviving the old one.
        val row = it.firstOrNull { r -> r.offerId == offer.id && !r.deleted }
        // An existing row grows by the amount (2 plus 3 gives 5) and is flagged as a local change.
        // Otherwise a new row copies the offer's fields, with nulls stored as empty strings.
        dao.upsert(
            row?.touch(row.amount + amount) ?: newRow(offer.name.orEmpty(), amount).copy(
                offerId = offer.id, offerName = offer.name.orEmpty(), offerPrice = offer.price.orEmpty(),
                normalPrice = offer.oldPrice.orEmpty(), offerImage = offer.image.orEmpty(), offerValidFrom = offer.startDate,
                offerValidUntil = offer.endDate, storeId = offer.storeId, storeName = offer.storeName.orEmpty(), storeLogo = offer.storeLogo.orEmpty(),
            ),
        )
    }

    suspend fun addTopic(name: String, amount: Int) = change {
        // Matches text items by name, ignoring case and surrounding spaces. So adding "Milk " when
        // an entry "milk" exists raises that entry's amount and keeps its stored spelling.
        val row = it.firstOrNull { r -> r.offerId == null && !r.deleted && r.name.equals(name.trim(), true) }
        dao.upsert(row?.touch(row.amount + amount) ?: newRow(name.trim(), amount))
    }

    /**
     * Offers and text items each keep their own merge rules.
     */
    suspend fun addItem(item: ShoppingListItem, amount: Int) =
        if (item.isOffer) addOffer(item.toOffer(), amount) else addTopic(item.name, amount)

    /**
     * Lowers the amount when some remains (3 minus 1 gives 2). Removing the whole amount or more
     * marks the row deleted instead, keeping it so the next sync reports the removal. An unknown
     * id changes nothing, although a sync still follows.
     */
    suspend fun removeItem(id: String, amount: Int) = change { rows ->
        rows.firstOrNull { it.id == id }?.let { dao.upsert(if (it.amount > amount) it.touch(it.amount - amount) else it.touch(deleted = true)) }
    }

    /**
     * Marks every row of that offer as deleted.
     */
    suspend fun removeOffer(offerId: Int) = change { rows -> rows.filter { it.offerId == offerId }.forEach { dao.upsert(it.touch(deleted = true)) } }

    /**
     * The name is compared ignoring case, exactly as given, without trimming.
     */
    suspend fun removeTopic(name: String) = change { rows ->
        rows.filter { it.offerId == null && it.name.equals(name, true) }.forEach { dao.upsert(it.touch(deleted = true)) }
    }

    /** Reloads the offer of a list entry from the backend and stores its current price and validity. */
    suspend fun refreshShoppingListItem(offerId: Int) {
        // When the offer cannot be loaded, nothing changes and no sync runs.
        val offer = getOffer(offerId) ?: return
        change { rows ->
            rows.filter { it.offerId == offerId }.forEach {
                // This is a plain copy, not touch, so the row is not flagged as a local change and
                // its updatedOn stays as it was.
                dao.upsert(it.copy(offerName = offer.name.orEmpty(), offerPrice = offer.price.orEmpty(), normalPrice = offer.oldPrice.orEmpty(), offerValidUntil = offer.endDate))
            }
        }
    }

    /**
     * Takes the lock itself and reloads, but unlike change it starts no sync afterwards.
     */
    suspend fun updateOfferCount(name: String, count: Int) = mutex.withLock {
        io { dao.updateOfferCount(count, name) }
        reload()
    }

    suspend fun saveSearchQuery(query: String) {
        // Blank queries are not stored.
        if (query.isNotBlank()) io { db.recentShoppingListSearchQueryDao().insert(RecentShoppingListSearchQueryEntity(query, Instant.now().toString())) }
    }

    suspend fun recentSearchQueries(limit: Int = 10): List<String> = io { db.recentShoppingListSearchQueryDao().getRecent(limit) }

    /** Syncs with the backend when online; changes stay local (and are sent next time) when the call fails. */
    suspend fun refresh(force: Boolean = false): Boolean = mutex.withLock {
        // When offline it returns false without touching local rows.
        if (!connectionManager.isConnected()) return@withLock false
        // Includes rows marked deleted, which are sent as well.
        val rows = io { dao.getAll() }
        // Skips the call when no row is pending and the list is already loaded, unless forced.
        if (!force && rows.none { it.isLocalItem } && state.value != null) return@withLock true
        // A failed call returns false and leaves the table untouched, so pending rows stay flagged
        // and are sent next time.
        val synced = runCatching {
            api.syncShoppingList(rows.map { UpdatedListItemDto(null, it.id, it.name, it.amount, it.createdOn, it.updatedOn, it.completed, it.deleted, it.offerId) })
        }.getOrNull() ?: return@withLock false
        io {
            // The table is emptied and refilled in one transaction, so a failure midway keeps the
            // old rows.
            db.runInTransaction {
                dao.deleteAll()
                // Entries the backend reports as deleted are not kept locally.
                synced.filter { !it.deleted }.forEach { d ->
                    val id = d.clientItemId ?: "s${d.id}"
                    // The id is the client id when the backend returns one, else "s" followed by
                    // the backend id. The matching old row supplies the offers-for-topic count,
                    // and supplies createdOn when the backend gives none.
                    val old = rows.firstOrNull { it.id == id }
                    // Rows from the reply are marked as not local, so the next unforced refresh
                    // can skip the call.
                    dao.upsert(
                        newRow(d.name ?: d.offerName.orEmpty(), d.amount).copy(
                            id = id, isLocalItem = false, amountOffersForTopic = old?.amountOffersForTopic ?: 0, offerId = d.offerId,
                            offerName = d.offerName.orEmpty(), offerPrice = d.offerOfferPrice.orEmpty(), normalPrice = d.offerNormalPrice.orEmpty(),
                            offerImage = d.offerImage.orEmpty(), offerValidFrom = d.offerValidPeriod?.start, offerValidUntil = d.offerValidPeriod?.end,
                            storeId = d.storeId ?: -1, storeName = d.storeName.orEmpty(), storeLogo = d.storeLogo?.url.orEmpty(),
                            createdOn = d.createdOn ?: old?.createdOn ?: now(), updatedOn = d.updatedOn ?: now(), completed = d.completed,
                        ),
                    )
                }
            }
        }
        // Publishes the new list while still holding the lock.
        reload()
        true
    }

    /**
     * The mutex is not reentrant, so change must release it before calling refresh, which takes it
     * again.
     */
    private suspend fun change(block: (List<ShoppingListItemEntity>) -> Unit) {
        mutex.withLock {
            io {
                // Rows are read before the transaction opens, so block works on that snapshot.
                val rows = dao.getAll()
                db.runInTransaction { block(rows) }
            }
            // Republishes while locked, so observers see the edit before the sync starts.
            reload()
        }
        // Forced, so every edit is sent at once when online. When offline it returns false and the
        // edit waits for a later sync.
        refresh(force = true)
    }

    private fun newRow(name: String, amount: Int) = now().let {
        // Each new row gets a random UUID as its id and the current time from now().
        ShoppingListItemEntity(UUID.randomUUID().toString(), name, true, amount, 0, null, "", "", "", "", null, null, -1, "", "", it, it, false, false)
    }

    /**
     * Local edits go through here, which flags the row as a local change and stamps updatedOn.
     */
    private fun ShoppingListItemEntity.touch(amount: Int = this.amount, deleted: Boolean = this.deleted) =
        copy(amount = amount, deleted = deleted, isLocalItem = true, updatedOn = now())

    /**
     * Callers must hold the mutex, because this method takes none itself.
     */
    private suspend fun reload(): List<ShoppingListItem> {
        // Deleted rows stay in the table for syncing but never reach observers.
        val items = io { dao.getAll() }.filter { !it.deleted }.map {
            ShoppingListItem(
                it.id, it.name, it.amount, it.offerId, it.offerName, it.offerPrice, it.normalPrice, it.offerImage,
                it.offerValidFrom, it.offerValidUntil, it.storeId, it.storeName, it.amountOffersForTopic, it.completed,
            )
        }
        // Keyed by offer id as text for offers and by name for text items, each mapping to the
        // entry id.
        ShoppingListMarker.states = items.associate { (it.offerId?.toString() ?: it.name) to it.id }
        state.value = items
        return items
    }

    /**
     * Returns ISO-8601 UTC text, the form in which row times are stored.
     */
    private fun now() = Instant.now().toString()

    /**
     * Room calls block, so they run on the IO dispatcher.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }
}

/** Adds to the shopping list and tracks the add. */
class AddItemToShoppingListUseCase(private val repository: ShoppingListRepository, private val trackButtonClickUseCase: TrackButtonClickUseCase) {
    /**
     * The repository call comes first, so if it throws, nothing is tracked.
     */
    suspend fun addItem(item: ShoppingListItem, amount: Int, page: String, location: ButtonLocation) {
        repository.addItem(item, amount)
        // Offers report their offer id, and text items report the non-negative hash id from
        // trackingId.
        track(page, location, item.trackingId.toString(), if (item.isOffer) "offer" else "item")
    }

    suspend fun addOffer(offer: Offer, amount: Int, page: String, location: ButtonLocation) {
        repository.addOffer(offer, amount)
        track(page, location, offer.id.toString(), "offer")
    }

    suspend fun addTopic(name: String, amount: Int, page: String, location: ButtonLocation) {
        repository.addTopic(name, amount)
        // Text items are tracked by their name.
        track(page, location, name, "item")
    }

    /**
     * Every add reports the ADD_TO_LIST action with the given page and location.
     */
    private suspend fun track(page: String, location: ButtonLocation, id: String, type: String) =
        trackButtonClickUseCase(ButtonAction.ADD_TO_LIST.key, page, location, itemId = id, itemType = type)
}
