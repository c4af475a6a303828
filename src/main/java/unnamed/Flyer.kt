/*
 * Models the flyer viewer: a flyer with its pages, the page list the viewer pages through, the
 * hotspots on a page, the flyer cards of the end page, the coach marks, and the screen's state,
 * events and one effect. FlyerPage and FlyerEndPage share FlyerViewerPage, so a single list can
 * hold both and each entry still knows its flyer id. FavoriteStoreMarker writes favourite flags
 * into card and store objects in place. The coach-mark targets arrive through positioning events
 * and are shown through FlyerScreenState.markState.
 */
package unnamed

import android.app.Activity
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Shape
import java.time.Instant

/**
 * Later parameter defaults read earlier ones. pageCount is pages.size and requestedId is id unless
 * given, so a flyer built with three pages and no count reports 3.
 */
data class Flyer(
    val id: Int,
    val storeId: Int,
    val storeName: String?,
    val shareCode: String?,
    val pages: List<FlyerPage>,
    val pageCount: Int = pages.size,
    val pageOffset: Int = 0,
    val requestedId: Int = id,
    val isStoreFavorite: Boolean = false,
    val categoryId: Int? = null,
    val validUntil: String? = null,
    val pixels: List<String> = emptyList(),
)

/** A page of the flyer viewer: a flyer page or the end page after a flyer. */
sealed interface FlyerViewerPage {
    /**
     * The one property every viewer page has, so code can group or look up pages by flyer without
     * checking their kind.
     */
    val flyerId: Int
}

/** An area of a flyer page that opens an offer (or, as a click-out, a web page). */
data class Hotspot(
    val offerId: Int,
    val isClickOut: Boolean = false,
    val url: String = "",
    val x: Float = 0f,
    val y: Float = 0f,
    val width: Float = 0f,
    val height: Float = 0f,
)

/**
 * The page size is carried beside the hotspot boxes, and items may be null as well as empty.
 */
data class Hotspots(val pageWidth: Int, val pageHeight: Int, val items: List<Hotspot>?)

data class FlyerPage(
    val id: Int,
    override val flyerId: Int,
    val number: Int,
    val imageUrl: String,
    val hotspots: Hotspots?,
) : FlyerViewerPage

data class FlyerEndPage(
    override val flyerId: Int,
    val storeId: Int,
    val ad: BannerAd? = null,
    val storeFeed: StoreFeed? = null,
    val relatedFlyers: RelatedFlyers? = null,
    val position: Int = 0,
) : FlyerViewerPage

/** A flyer as a card in a list. */
data class FlyerCard(val id: Int, val storeId: Int, val storeName: String, val cover: String?, val validUntil: String?) {
    /**
     * A body var, so it is not part of equals or copy(). It is filled in afterwards by
     * FavoriteStoreMarker.mark.
     */
    var isFavoriteStore = false
}

/** The store's other flyers. */
data class StoreFeed(val items: List<Any>?)

/** Flyers of other stores, same category first. */
data class RelatedFlyers(val items: List<FlyerCard>)

object FavoriteStoreMarker {
    /**
     * Skips any element that is not a FlyerCard. Each card gets true or false by matching its
     * storeId, so cards from stores that are no longer favourites are cleared. For example,
     * favourites [7] mark a store-7 card true and a store-9 card false.
     */
    fun mark(items: List<*>, favoriteStores: List<FavoriteStore>) = items.filterIsInstance<FlyerCard>()
        .forEach { card -> card.isFavoriteStore = favoriteStores.any { it.storeId == card.storeId } }

    /**
     * Sets each item's flag to whether its id is in the list, clearing it for the rest. The check
     * uses the list elements' equals, so the ids must be of the same type as the items' id.
     */
    fun markFavorites(items: List<StoreListItem>, favoriteStoreIds: List<*>) = items.forEach { it.isFavorite = it.id in favoriteStoreIds }
}

enum class CoachMarkPosition { UNDEFINED, TOP, BOTTOM }

/**
 * onClick defaults to a no-op, so a target positioned only for display needs no handler.
 */
data class CoachMarkTarget(val anchor: Rect, val shape: Shape?, val onClick: () -> Unit = {})

data class CoachMark(
    val anchor: Rect,
    val shape: Shape?,
    val position: CoachMarkPosition,
    val title: UiText,
    val text: UiText,
    val onDismiss: () -> Unit,
    val onClick: () -> Unit,
)

/**
 * Every tooltip starts hidden; each must be switched to false explicitly for it to show.
 */
data class TooltipVisibility(val hideNextFlyer: Boolean = true, val hideFavorites: Boolean = true, val hideHotspots: Boolean = true)

data class FlyerScreenState(
    val flyer: Flyer? = null,
    val pages: List<FlyerViewerPage> = emptyList(),
    val initialPage: Int = 0,
    val offerCount: Int? = null,
    val shoppingListCount: Int = 0,
    val highlightedOfferId: Int = -1,
    val markState: CoachMark? = null,
    val tooltipVisibility: TooltipVisibility = TooltipVisibility(),
    val invalidate: Boolean = false,
    val isLoading: Boolean = false,
    val isRefreshed: Boolean = false,
)

sealed interface FlyerScreenEvent {
    data object BackClicked : FlyerScreenEvent
    data object NextFlyerClicked : FlyerScreenEvent
    data object OtherScreenOpened : FlyerScreenEvent
    data object Resumed : FlyerScreenEvent
    data object HighlightCleared : FlyerScreenEvent
    data object MenuToggled : FlyerScreenEvent
    data object StoreOffersClicked : FlyerScreenEvent
    data object PageIndexClicked : FlyerScreenEvent
    data object MyListClicked : FlyerScreenEvent
    data object CoachMarkDismissed : FlyerScreenEvent
    data object NextFlyerShown : FlyerScreenEvent
    data object StoreNameClicked : FlyerScreenEvent
    // Carries the Activity that started the share, for the share action.
    data class ShareClicked(val activity: Activity) : FlyerScreenEvent
    data class StoreFeedRequested(val pageIndex: Int) : FlyerScreenEvent
    data class RelatedFlyersRequested(val pageIndex: Int) : FlyerScreenEvent
    data class PageSelected(val pageIndex: Int) : FlyerScreenEvent
    data class PageSettled(val pageIndex: Int) : FlyerScreenEvent
    data class FavoriteButtonPositioned(val target: CoachMarkTarget) : FlyerScreenEvent
    data class NextFlyerButtonPositioned(val target: CoachMarkTarget) : FlyerScreenEvent
    data class HotspotPositioned(val pageIndex: Int, val target: CoachMarkTarget) : FlyerScreenEvent
}

/**
 * Close is the only one-time effect this screen emits.
 */
sealed interface FlyerScreenEffect {
    data object Close : FlyerScreenEffect
}

/** The flyer viewer's local state: visits and viewed flyers. */
data class FlyerVisits(
    val lastVisitedAt: Instant = Instant.EPOCH,
    val previousVisitedAt: Instant = Instant.EPOCH,
    val viewed: Map<String, Long> = emptyMap(),
)
