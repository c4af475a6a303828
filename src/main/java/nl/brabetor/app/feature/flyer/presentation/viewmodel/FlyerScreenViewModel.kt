/*
 * Holds the state of a flyer viewer screen and turns screen events into state changes, loads and
 * tracking calls. start records the requested ids and loads the first flyer, whose pages plus a
 * trailing FlyerEndPage become the page list in uiState; that end page later gets a banner ad, a
 * store feed and related flyers by page index. Loaded flyers are kept by id in pageInfos and offer
 * counts by store id in offerCounts, so selecting a page can switch the current flyer and its
 * count without another load. Collectors started in init keep favorite and shopping list marks
 * current, and a restored connection retries the first load while isLoading is true. Tooltips can
 * only appear after the screen has reported where their targets are, through the Positioned
 * events.
 */
package nl.brabetor.app.feature.flyer.presentation.viewmodel

import android.app.Activity
import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.folhetospromocionais.app.R
import com.google.android.gms.ads.AdSize

import java.time.Instant
import java.time.temporal.ChronoUnit

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import unnamed.AppSettings
import unnamed.AppSettingsRepository
import unnamed.BannerAd
import unnamed.ButtonLocation
import unnamed.ButtonName
import unnamed.CheckForNextFlyerResetUseCase
import unnamed.CoachMark
import unnamed.CoachMarkPosition
import unnamed.CoachMarkTarget
import nl.brabetor.app.core.network.ConnectionManager
import unnamed.EventTracker
import unnamed.FavoriteRepository
import unnamed.FavoriteStore
import unnamed.FavoriteStoreMarker
import unnamed.Flyer
import unnamed.FlyerEndPage
import unnamed.FlyerPage
import unnamed.FlyerRepository
import unnamed.FlyerScreenEffect
import unnamed.FlyerScreenEvent
import unnamed.FlyerScreenState
import unnamed.GetFlyerUseCase
import unnamed.GetNextFlyerIdUseCase
import unnamed.GetOfferCountForStoreUseCase
import unnamed.GetRelatedFlyersForStoreFeedUseCase
import unnamed.GetRelatedFlyersForStoreUseCase
import unnamed.NotificationPermissionHelper
import unnamed.PageType
import unnamed.RelatedFlyers
import unnamed.ShareHelper
import unnamed.ShoppingListItem
import unnamed.ShoppingListMarker
import unnamed.ShoppingListRepository
import unnamed.StoreFeed
import unnamed.TooltipVisibility
import unnamed.TrackButtonClickUseCase
import unnamed.TrackFlyerPagePageViewUseCase
import unnamed.TrackPageViewUseCase
import unnamed.TrackPixelUseCase
import unnamed.TrackingEvent
import unnamed.TranslationKey
import unnamed.Translator
import unnamed.UiText
import unnamed.toOfferItems

class FlyerScreenViewModel(
    private val application: Application,
    private val getFlyerUseCase: GetFlyerUseCase,
    private val connectionManager: ConnectionManager,
    private val shoppingListRepository: ShoppingListRepository,
    private val getOfferCountForStoreUseCase: GetOfferCountForStoreUseCase,
    private val getRelatedFlyersForStoreFeedUseCase: GetRelatedFlyersForStoreFeedUseCase,
    private val getRelatedFlyersForStoreUseCase: GetRelatedFlyersForStoreUseCase,
    private val getNextFlyerIdUseCase: GetNextFlyerIdUseCase,
    private val notificationPermissionHelper: NotificationPermissionHelper,
    private val checkForNextFlyerResetUseCase: CheckForNextFlyerResetUseCase,
    private val favoriteRepository: FavoriteRepository,
    private val flyerRepository: FlyerRepository,
    private val appSettingsRepository: AppSettingsRepository,
    private val trackButtonClickUseCase: TrackButtonClickUseCase,
    private val trackPageViewUseCase: TrackPageViewUseCase,
    private val trackFlyerPagePageViewUseCase: TrackFlyerPagePageViewUseCase,
    private val trackPixelUseCase: TrackPixelUseCase
) : ViewModel() {

    /**
     * True while the initial flyer still has to load. It is set by start.
     */
    private var isLoading = false
    /**
     * Set while a store feed request runs; loadStoreFeed drops further requests until it ends, so
     * only one feed load runs at a time.
     */
    private var isLoadingStoreFeed = false
    /**
     * Becomes true on the first start call; after that, start keeps the ids it took then.
     */
    private var isStoreOffersOpen = false
    /**
     * Index of the selected page in the combined page list; trackPageView turns it into a page
     * number of the current flyer.
     */
    private var currentPageIndex = 0
    /**
     * Set when the share link opens, so the next onResumed does not count the return as a new
     * flyer view.
     */
    private var isOfferMode = false
    /**
     * Set by OtherScreenOpened; makes the next onResumed skip the flyer view tracking.
     */
    private var isPaused = false
    /**
     * Set when the store offers open; makes the next onResumed skip the flyer view tracking.
     */
    private var hasOpenedStoreOffers = false

    /**
     * Target of the favorites button, reported by FavoriteButtonPositioned; without it
     * showFavoritesCoachMark does nothing.
     */
    private var pendingInfo: CoachMarkTarget? = null
    /**
     * Target of the next flyer button, reported by NextFlyerButtonPositioned; without it
     * showNextFlyerCoachMark does nothing.
     */
    private var pendingNextInfo: CoachMarkTarget? = null
    /**
     * Banner ads by page index, created in loadEndPageBanner and destroyed when openFlyer replaces
     * the flyer and in onCleared.
     */
    private val pageBannerAds = mutableMapOf<Int, BannerAd>()

    private val _uiState = MutableStateFlow(FlyerScreenState())
    val uiState: StateFlow<FlyerScreenState> = _uiState.asStateFlow()

    /**
     * With no replay or buffer, emit suspends until every current collector takes the effect, and
     * an effect emitted while nothing collects is dropped.
     */
    private val _effects = MutableSharedFlow<FlyerScreenEffect>()
    private val effectFlow = _effects.asSharedFlow()

    private val _pageEvents = MutableSharedFlow<Int>()
    private val pageEventFlow = _pageEvents.asSharedFlow()

    /**
     * Emits once after openFlyer has replaced the page list, before its offer count has loaded.
     */
    private val _flyerReplacedEvents = MutableSharedFlow<Unit>()
    private val flyerReplacedEventFlow = _flyerReplacedEvents.asSharedFlow()

    /**
     * Loaded flyers by flyer id; onPageSelected maps a page's flyerId back to its flyer here, so a
     * page whose flyer is not in this map never becomes current.
     */
    private val pageInfos = mutableMapOf<Int, Flyer>()
    /**
     * Offer count per store id, filled by loadOfferCount; setCurrentFlyer reads it and uses 0 for
     * a store not loaded yet.
     */
    private val offerCounts = mutableMapOf<Int, Int>()

    // Ids passed to start: flyer to open, offer to highlight and page to open
    private var requestedFlyerId = -6
    private var requestedOfferId = -1
    private var requestedPageId = -1

    /**
     * Starts at -1 so the first selection, even index 0, is not taken for a repeat; openFlyer
     * tracks a page view itself only while this is 0.
     */
    private var lastPageIndex = -1
    /**
     * Hotspot targets per page index from HotspotPositioned; showHotspotsCoachMark anchors its
     * tooltip on the entry for its page.
     */
    private var offersByIndex = mutableMapOf<Int, CoachMarkTarget>()

    /**
     * Each inner launch is its own child coroutine, so the collectors, the connection watcher and
     * the pixel tracker run side by side while the last three calls run in order in the parent;
     * all stop when viewModelScope is cancelled.
     */
    init {
        viewModelScope.launch {
            launch {
                favoriteRepository.observeFavoriteStores().collect { updateFavoriteStores(it) }
            }
            launch {
                shoppingListRepository.observeItems().collect { updateShoppingList(it) }
            }
            launch {
                shoppingListRepository.observeItemCount().collect { setShoppingListCount(it) }
            }
            launch {
                observeConnection()
            }
            launch {
                // Suspends until a flyer is in the state, so the pixel is tracked once, for the
                // first flyer loaded.
                waitForFlyer()
                val flyer = _uiState.value.flyer ?: return@launch
                trackPixelUseCase(flyer)
            }
            // Runs once all children are launched, without waiting for them; saveVisit and the
            // reset check follow strictly in this order.
            notificationPermissionHelper.requestPermissionIfNeeded()
            saveVisit()
            checkForNextFlyerResetUseCase()
        }
    }

    private fun onOtherScreenOpened() {
        isPaused = true
    }

    // Shows the hotspot tooltip anchored on the page at the given index
    private fun showHotspotsCoachMark(index: Int) {
        // Only one coach mark is shown at a time; a visible one blocks this tooltip.
        if (isCoachMarkShown()) return
        // No tooltip until the screen has reported a hotspot target for this page.
        val info: CoachMarkTarget = offersByIndex[index] ?: return
        _uiState.update {
            it.copy(
                markState = CoachMark(
                    info.anchor,
                    info.shape,
                    CoachMarkPosition.UNDEFINED,
                    UiText.Translated(TranslationKey.HOTSPOTS),
                    UiText.Translated(TranslationKey.TOOLTIP_HOTSPOT, it.flyer?.storeName ?: ""),
                    { refreshState(true) },
                    {
                        // Clicking clears the mark and, like dismissing, turns showHotspotsTooltip
                        // off in the settings through refreshState(true), then runs the hotspot's
                        // own click action.
                        refreshState(true)
                        info.onClick()
                    }
                )
            )
        }
    }

    private suspend fun showNextFlyerCoachMark() {
        if (isCoachMarkShown()) return
        // Captured in a local so the click callback keeps this target even if a later event
        // replaces pendingNextInfo.
        val pendingInfo1: CoachMarkTarget = pendingNextInfo ?: return
        _uiState.update {
            it.copy(
                markState = CoachMark(
                    pendingInfo1.anchor,
                    pendingInfo1.shape,
                    CoachMarkPosition.TOP,
                    UiText.Translated(TranslationKey.NEXT_FLYER),
                    UiText.Translated(TranslationKey.TOOLTIP_NEXT_FLYER),
                    ::refreshState,
                    {
                        // A plain refresh only clears the mark; the setting for this tooltip is
                        // already switched off below.
                        refreshState()
                        pendingInfo1.onClick()
                    }
                )
            )
        }
        // The flag is stored off as soon as the tooltip is shown, not when it is closed, so
        // updateCoachMarks does not offer it again.
        appSettingsRepository.update { it.copy(showNextFlyerTooltip = false) }
    }

    private fun showFlyerOffers() {
        // Makes the next onResumed skip the flyer view tracking; onResumed then resets this flag.
        hasOpenedStoreOffers = true
        EventTracker.track(TrackingEvent.STORE_OFFERS.key)
        showFlyerOffersMenu()
    }

    // Tracks the flyer view again when returning, unless the user came back from sharing, another screen or the store offers
    private fun onResumed() {
        // The flags are read first and reset afterwards, so each flag suppresses the tracking of
        // just one resume.
        viewModelScope.launch {
            if (!isOfferMode && !isPaused && !hasOpenedStoreOffers) {
                waitForFlyer()
                trackFlyerView()
            }
            isPaused = false
            isOfferMode = false
            hasOpenedStoreOffers = false
        }
    }

    private fun dismissCoachMark() {
        _uiState.update { it.copy(markState = null) }
    }

    private fun openLinkToFlyer(activity: Activity) {
        // Nothing happens without a loaded flyer and its share code.
        val flyer = _uiState.value.flyer ?: return
        val urlCode: String = flyer.shareCode ?: return
        // Marks the coming return from the share screen so onResumed does not track it as a flyer
        // view.
        isOfferMode = true
        val path: String = Translator.translate(TranslationKey.LINK_TO_FLYER, urlCode)
        ShareHelper.share(activity, path)
        // Records the share button click for the current flyer.
        showShareFlyer()
    }

    // Loads the banner ad of the flyer end page at the given index
    private fun loadEndPageBanner(index: Int) {
        // Only a FlyerEndPage at that index gets a banner; any other page or an index out of range
        // does nothing.
        val pageUnit = _uiState.value.pages.getOrNull(index) as? FlyerEndPage ?: return
        if (pageUnit.ad != null) return

        // Ads are kept by page index so destroyBannerAds can destroy every one created here. An ad
        // already attached to the page is not loaded again, because of the check above.
        val ad = pageBannerAds.getOrPut(index) {
            BannerAd(application, AdSize.MEDIUM_RECTANGLE, R.string.ad_manager_flyer_end_banner_unit_id)
        }
        ad.load()

        val nextPage = pageUnit.copy(ad = ad)

        // Builds a new list with only the page at the index replaced, so collectors of uiState see
        // a changed list.
        _uiState.update {
            val newPages = it.pages.mapIndexed { i, item ->
                if (i == index) nextPage else item
            }
            it.copy(pages = newPages)
        }
    }

    private fun loadRelatedFlyers(index: Int) {
        // Offline requests are dropped here; nothing retries them.
        if (!connectionManager.isConnected()) return
        val page = _uiState.value.pages.getOrNull(index) as? FlyerEndPage ?: return
        viewModelScope.launch {
            // The result is written back by index; setRelatedFlyers changes the page only if that
            // index still holds a FlyerEndPage when the result arrives.
            val relatedFlyers = getRelatedFlyersForStoreUseCase(page.storeId)
            setRelatedFlyers(relatedFlyers, index)
        }
    }

    private fun closeScreen() {
        viewModelScope.launch {
            // Emitted through _effects, so a Close sent while nothing collects is lost.
            _effects.emit(FlyerScreenEffect.Close)
        }
    }

    private fun openNextFlyer() {
        if (connectionManager.isOffline()) return
        val flyer = _uiState.value.flyer ?: return
        // The loading state stays on until the next id lookup and, if one is found, the new flyer
        // load have finished.
        setLoadingState(true)
        viewModelScope.launch {
            val nextFlyerId = getNextFlyerIdUseCase(flyer.id)
            // With no next flyer the loading state is turned off and the current flyer stays.
            if (nextFlyerId == null) {
                setLoadingState(false)
                return@launch
            }
            EventTracker.track(TrackingEvent.NEXT_FLYER_BTN.key)
            openFlyer(nextFlyerId)
            setLoadingState(false)
        }
        // The button click is tracked at once for the flyer shown now, whether or not a next flyer
        // is found.
        showMenuBottom()
    }

    private fun onPageSelected(index: Int) {
        // The pager reports its page again when the viewer comes back from another screen: not a new view.
        if (index == lastPageIndex) return
        val page = getItemAt(index) ?: return
        val flyer = pageInfos[page.flyerId] ?: return
        // Must be set before setCurrentFlyer and trackPageView, which read it to compute the page
        // number.
        currentPageIndex = index
        loadBannerIfNeeded(index, flyer)
        setCurrentFlyer(flyer)
        trackPageView()
        // Updated only after every check passes, so an index whose page or flyer was not found is
        // handled again on its next report.
        lastPageIndex = index
    }

    private fun showCoachMarksForPage(index: Int) {
        // Wraps the suspend updateCoachMarks so the event handler itself does not suspend.
        viewModelScope.launch {
            updateCoachMarks(index)
        }
    }

    private suspend fun saveVisit() {
        val now = Instant.now()
        // Stores the time the screen was opened; only init calls this.
        flyerRepository.update { it.copy(lastVisitedAt = now) }
    }

    // Replaces the loaded flyers with the flyer of the given id
    private suspend fun openFlyer(flyerId: Int) {
        // A failed load leaves the current pages and flyer unchanged.
        val flyer = getFlyerUseCase(flyerId)?.copy(requestedId = flyerId) ?: return
        // Only the new flyer stays in pageInfos, matching the page list set below.
        pageInfos.clear()
        pageInfos[flyer.id] = flyer
        destroyBannerAds()
        // destroyBannerAds destroys the ads held in pageBannerAds, so it has to run before the map
        // is cleared. Clearing first would drop the ads without destroying them.
        pageBannerAds.clear()
        // Runs before the pages are replaced; it tracks a flyer view only if the id differs from
        // the current flyer.
        setCurrentFlyer(flyer)
        // When the pager already sits on index 0, onPageSelected would skip the same index for the
        // new flyer, so its page view is tracked here instead.
        if (lastPageIndex == 0) {
            trackPageView()
        }
        _uiState.update {
            it.copy(
                pages = flyer.pages + FlyerEndPage(flyerId = flyer.id, storeId = flyer.storeId),
                offerCount = null
            )
        }
        _flyerReplacedEvents.emit(Unit)
        setOfferCount(loadOfferCount(flyer.storeId))
    }

    private fun resetSelection() {
        setHighlightedOffer(-1)
    }

    private fun setCurrentFlyer(flyer: Flyer) {
        val currentFlyerId = _uiState.value.flyer?.id
        // Selecting further pages of the same flyer changes nothing here, so a flyer view is
        // tracked and saved once per switch of flyer.
        if (currentFlyerId == null || flyer.id != currentFlyerId) {
            // Cached count, 0 when the store's count has not loaded yet; openFlyer and
            // loadInitialFlyer replace it once loaded.
            val offerCount = offerCounts[flyer.storeId] ?: 0
            _uiState.update { it.copy(flyer = flyer, offerCount = offerCount) }
            trackFlyerView()
            saveViewedFlyer(flyer)
        }
    }

    private fun saveViewedFlyer(flyer: Flyer) {
        viewModelScope.launch {
            flyerRepository.saveViewedFlyer(flyer)
        }
    }

    private fun setHighlightedOffer(offerId: Int) {
        _uiState.update { it.copy(highlightedOfferId = offerId) }
    }

    private fun setShoppingListCount(count: Int) {
        _uiState.update { it.copy(shoppingListCount = count) }
    }

    private fun setOfferCount(count: Int) {
        _uiState.update { it.copy(offerCount = count) }
    }

    private fun shouldShowHotspots(settings: AppSettings, index: Int): Boolean {
        // End pages, pages without hotspots and indexes out of range give false.
        val page = _uiState.value.pages.getOrNull(index) ?: return false
        if (page !is FlyerPage) return false
        val hasHotspots = !page.hotspots?.items.isNullOrEmpty()
        return settings.showHotspotsTooltip && hasHotspots
    }

    // The favorites tooltip is shown to users without favorite stores a week after installing
    private suspend fun shouldShowFavorites(settings: AppSettings): Boolean {
        val hasFavorites = favoriteRepository.getFavoriteStores().isNotEmpty()
        // With installDate at time T, the tooltip can show only after T plus 7 days, and only
        // while the user has no favorite stores and it was never shown.
        val showAfter = settings.installDate.plus(7L, ChronoUnit.DAYS)
        val isAfter = Instant.now().isAfter(showAfter)
        return !hasFavorites && isAfter && !settings.favoritesTooltipShown
    }

    // At most one tooltip is shown: favorites first, then hotspots, then the next flyer
    private suspend fun updateCoachMarks(index: Int) {
        val settings = appSettingsRepository.getSettings()
        // The next flyer tooltip also needs invalidate, which toggleMenu flips on each menu
        // toggle.
        val showNextFlyer = settings.showNextFlyerTooltip && uiState.value.invalidate
        val showFavorites = shouldShowFavorites(settings)
        val showHotspots = shouldShowHotspots(settings, index)
        // Stored for every settled page, even when no coach mark ends up shown below.
        val tooltipVisibility = TooltipVisibility(!showNextFlyer, !showFavorites, !settings.showHotspotsTooltip)
        _uiState.update { it.copy(tooltipVisibility = tooltipVisibility) }
        // If the chosen tooltip has no positioned target, its helper returns without a mark and
        // the later tooltips are not tried in this call.
        if (showFavorites) {
            showFavoritesCoachMark()
        } else if (showHotspots) {
            showHotspotsCoachMark(index)
        } else if (showNextFlyer) {
            showNextFlyerCoachMark()
        }
    }

    // Loads the end page banner once the user is within three pages of it
    private fun loadBannerIfNeeded(index: Int, flyer: Flyer) {
        // With pageOffset 0 and pageCount 10, the end page is index 10, so selecting index 7 or
        // later asks loadEndPageBanner for index 10.
        val endIndex = flyer.pageOffset + flyer.pageCount
        if (index >= endIndex - 3) {
            loadEndPageBanner(endIndex)
        }
    }

    private fun setLoadingState(loading: Boolean) {
        _uiState.update { it.copy(isLoading = loading) }
    }

    /**
     * True while any coach mark is in the state.
     */
    private fun isCoachMarkShown(): Boolean = _uiState.value.markState != null

    /**
     * Flips invalidate, which updateCoachMarks reads to allow the next flyer tooltip, then records
     * the menu button click.
     */
    private fun toggleMenu() {
        _uiState.update {
            it.copy(invalidate = !it.invalidate)
        }
        toggleFlyerMenu()
    }

    // Retries the initial load whenever the connection comes back
    private suspend fun observeConnection() {
        // Collects until the scope is cancelled; after a finished load isLoading is false and
        // later restorations do nothing.
        connectionManager.connectionRestored().collect {
            if (isLoading) {
                loadInitialFlyer()
            }
        }
    }

    /**
     * Reports a click on the given button for the current flyer through trackButtonClickUseCase;
     * no state changes here, and nothing is tracked without a loaded flyer.
     */
    private fun showFlyerMenu(eventId: ButtonLocation, btnId: String) {
        val flyer = _uiState.value.flyer ?: return
        val flyerId = flyer.id
        viewModelScope.launch {
            trackButtonClickUseCase(
                btnId,
                PageType.FLYER.value,
                eventId,
                itemId = flyerId.toString(),
                itemType = "flyer"
            )
        }
    }

    /**
     * Destroys the ads but keeps the entries; openFlyer clears the map afterwards.
     */
    private fun destroyBannerAds() {
        for (ad in pageBannerAds.values) {
            ad.destroy()
        }
    }

    private fun trackPageView() {
        val pageType = PageType.FLYER_PAGE
        val flyer = _uiState.value.flyer ?: return
        // With pageOffset 0 and index 9 the page number is 10; for a flyer of 10 pages that is the
        // last page, sent as true, while other pages send null.
        val pageNumber = currentPageIndex + 1 - flyer.pageOffset
        val isLastPage = flyer.pageCount == pageNumber
        viewModelScope.launch {
            // The values sent were read before the wait, so a page change during these 20 ms does
            // not alter them.
            delay(20)
            trackFlyerPagePageViewUseCase(pageType, flyer.id, pageNumber.toString(), if (isLastPage) true else null)
            EventTracker.track(TrackingEvent.SWIPE.key)
        }
    }

    /**
     * Passed as coach mark callback; clears the mark, and when forced also stores
     * showHotspotsTooltip off and resets isRefreshed.
     */
    internal fun refreshState(isForced: Boolean = false) {
        _uiState.update {
            it.copy(markState = null)
        }

        if (isForced) {
            viewModelScope.launch {
                appSettingsRepository.update { it.copy(showHotspotsTooltip = false) }
                _uiState.update { it.copy(isRefreshed = false) }
            }
        }
    }

    private fun showMenuBottom() = showFlyerMenu(ButtonLocation.MENU_BOTTOM, ButtonName.NEXT_FLYER.value)

    private fun showFlyerOffersMenu() {
        showFlyerMenu(ButtonLocation.FLYER_OFFERS, ButtonName.VIEW_OFFERS.value)
    }

    private fun loadInitialFlyer() {
        // isLoading comes from start and stays true until a flyer and its count are present, so
        // another start call or a restored connection retries.
        if (isLoading && !connectionManager.isOffline()) {
            viewModelScope.launch {
                setLoadingState(true)
                loadFlyer(requestedFlyerId)
                val flyer = _uiState.value.flyer
                if (flyer != null) {
                    setOfferCount(loadOfferCount(flyer.storeId))
                }
                val offerCount = _uiState.value.offerCount
                // loadOfferCount never returns null, so this turns false once a flyer has loaded
                // and stays true when it failed.
                isLoading = flyer == null || offerCount == null
                setLoadingState(false)
            }
        }
    }

    private fun showMenuTop() {
        showFlyerMenu(ButtonLocation.MENU_TOP, ButtonName.OPEN_MY_LIST.value)
    }

    /**
     * Null for an index outside the page list.
     */
    private fun getItemAt(index: Int) = _uiState.value.pages.getOrNull(index)

    private fun showPageIndexMenu() {
        showFlyerMenu(ButtonLocation.FLYER_PAGE_INDEX, ButtonName.VIEW_PAGE_INDEX.value)
    }

    private fun loadStoreFeed(index: Int) {
        if (isLoadingStoreFeed) return
        // The check comes before the flag is set, so a request for a non-end page does not block
        // later ones.
        var page = _uiState.value.pages.getOrNull(index) as? FlyerEndPage ?: return
        isLoadingStoreFeed = true
        viewModelScope.launch {
            val storeFeed = getRelatedFlyersForStoreFeedUseCase(page.storeId)
            // Applied by index like setRelatedFlyers; if the index no longer holds an end page,
            // nothing changes.
            page = setStoreFeed(storeFeed, index) ?: page
            isLoadingStoreFeed = false
        }
    }

    private fun trackFlyerView() {
        val flyer = _uiState.value.flyer ?: return
        // isStoreFavorite is kept current by updateFavoriteStores.
        val isStoreFavorite = flyer.isStoreFavorite
        val pageType = PageType.FLYER
        viewModelScope.launch {
            trackPageViewUseCase(pageType, flyer.id, isStoreFavorite)
        }
    }

    private fun showShareFlyer() = showFlyerMenu(ButtonLocation.FLYER_SHARE, ButtonName.SHARE_FLYER.value)

    private fun toggleFlyerMenu() {
        showFlyerMenu(ButtonLocation.FLYER_MENU_BTN_VISIBLE, ButtonName.TOGGLE_FLYER_MENU.value)
    }

    private suspend fun fetchFlyer(flyerId: Int): Flyer? {
        val flyer = getFlyerUseCase(flyerId)
        // pageOffset is the page count of all flyers already in pageInfos, so with loaded flyers
        // of 10 and 8 pages the new flyer gets offset 18.
        return flyer?.copy(pageOffset = totalPageCount(), requestedId = flyerId)
    }

    private fun trackAction(action: TrackingEvent) {
        EventTracker.track(action.key)
    }

    private suspend fun loadFlyer(flyerId: Int) {
        // Unlike openFlyer, this keeps pageInfos and the ads, sets initialPage and leaves the
        // flyer view tracking to later calls.
        val flyer = getFlyerUseCase(flyerId)?.copy(requestedId = flyerId) ?: return
        val initialPage = findInitialPage(flyer)
        pageInfos[flyer.id] = flyer
        saveViewedFlyer(flyer)
        _uiState.update {
            it.copy(
                flyer = flyer,
                pages = flyer.pages + FlyerEndPage(flyerId = flyer.id, storeId = flyer.storeId),
                initialPage = initialPage
            )
        }
    }

    private fun setStoreFeed(storeFeed: StoreFeed, index: Int): FlyerEndPage? {
        var updatedPage: FlyerEndPage? = null
        _uiState.update {
            val newPages = it.pages.mapIndexed { i, item ->
                if (i == index && item is FlyerEndPage) {
                            // Also records the index as the page's position; the updated page is
                            // what the method returns, or null if the index holds no end page.
                            item.copy(storeFeed = storeFeed, position = index).also { page -> updatedPage = page }
                } else {
                    item
                }
            }
            it.copy(pages = newPages)
        }
        return updatedPage
    }

    // Page to open first: the requested page, else the page with the requested offer, else the first page
    private fun findInitialPage(flyer: Flyer): Int {
        // The finders return -1 for not found; with an unknown page id and the requested offer on
        // index 3, the result is 3.
        return findPageById(requestedPageId, flyer).takeIf { it != -1 }
            ?: findPageWithOffer(requestedOfferId, flyer).takeIf { it != -1 }
            ?: 0
    }

    private fun setRelatedFlyers(relatedFlyers: RelatedFlyers, index: Int): FlyerEndPage? {
        var updatedPage: FlyerEndPage? = null
        _uiState.update {
            val newPages = it.pages.mapIndexed { i, item ->
                if (i == index && item is FlyerEndPage) {
                    item.copy(relatedFlyers = relatedFlyers).also { page -> updatedPage = page }
                } else {
                    item
                }
            }
            it.copy(pages = newPages)
        }
        return updatedPage
    }

    private fun findPageWithOffer(offerId: Int, flyer: Flyer): Int {
        // Returns the first page whose hotspots contain the offer, or -1 when none do or the flyer
        // has no pages.
        flyer.pages.forEachIndexed { index, page ->
            val hotspots = page.hotspots?.items
            if (!hotspots.isNullOrEmpty() && hotspots.any { it.offerId == offerId }) {
                return index
            }
        }
        return -1
    }

    private fun updateFavoriteStores(favoriteStores: List<FavoriteStore>) {
        val flyer = _uiState.value.flyer
        if (flyer != null) {
            // Brings the favorite flag up to date in three places: the current flyer, every flyer
            // in pageInfos and the store feed items of the end pages.
            _uiState.update {
                val isStoreFavorite = favoriteStores.any { favorite -> favorite.storeId == flyer.storeId }
                it.copy(flyer = flyer.copy(isStoreFavorite = isStoreFavorite))
            }
        }
        for ((key, value) in pageInfos) {
            val isStoreFavorite = favoriteStores.any { it.storeId == value.storeId }
            // Replacing the value of a key already in the map does not change its structure, so
            // this is allowed while iterating.
            pageInfos[key] = value.copy(isStoreFavorite = isStoreFavorite)
        }
        for (page in _uiState.value.pages) {
            if (page is FlyerEndPage) {
                val items = page.storeFeed?.items
                if (items != null) {
                    FavoriteStoreMarker.mark(items, favoriteStores)
                }
            }
        }
    }

    private fun findPageById(pageId: Int, flyer: Flyer): Int {
        return flyer.pages.indexOfFirst { it.id == pageId }
    }

    private fun updateShoppingList(shoppingList: List<ShoppingListItem>) {
        // Marks store feed items on end pages against the shopping list; end pages without a feed
        // are skipped.
        for (page in _uiState.value.pages) {
            if (page is FlyerEndPage) {
                val items = page.storeFeed?.items
                if (items != null) {
                    ShoppingListMarker.mark(items.toOfferItems(), shoppingList)
                }
            }
        }
    }

    private suspend fun waitForFlyer() {
        // Polls once per millisecond; stays suspended until a flyer appears or the coroutine is
        // cancelled.
        while (_uiState.value.flyer == null) {
            delay(1)
        }
    }

    // Adds the pages of the flyer with the given id after the loaded ones
    private suspend fun appendFlyer(flyerId: Int) {
        val flyer = fetchFlyer(flyerId) ?: return
        pageInfos[flyer.id] = flyer
        _uiState.update {
            // The appended flyer gets its own end page after its pages.
            it.copy(pages = it.pages + flyer.pages + FlyerEndPage(flyerId = flyer.id, storeId = flyer.storeId))
        }
        // The count is only cached in offerCounts; the state's offerCount is not changed here.
        loadOfferCount(flyer.storeId)
    }

    private suspend fun loadOfferCount(storeId: Int): Int {
        // A null count from the use case is stored and returned as 0.
        val offerCount = getOfferCountForStoreUseCase(storeId) ?: 0
        offerCounts[storeId] = offerCount
        return offerCount
    }

    private fun totalPageCount(): Int {
        var count = 0
        // FlyerEndPage entries are not counted, only each flyer's pageCount; flyers of 10 and 8
        // pages give 18.
        for (flyer in pageInfos.values) {
            count += flyer.pageCount
        }
        return count
    }

    private suspend fun showFavoritesCoachMark() {
        // Only one coach mark is shown at a time; a visible one blocks this tooltip.
        if (isCoachMarkShown()) return
        val info: CoachMarkTarget = pendingInfo ?: return
        _uiState.update {
            it.copy(
                markState = CoachMark(
                    info.anchor,
                    info.shape,
                    CoachMarkPosition.BOTTOM,
                    UiText.Translated(TranslationKey.CREATING_FAVORITES),
                    UiText.Translated(TranslationKey.TOOLTIP_ADD_FAVORITE),
                    ::refreshState,
                    {
                        refreshState()
                        info.onClick()
                    }
                )
            )
        }
        // Stored as shown right away, so shouldShowFavorites returns false from now on.
        appSettingsRepository.update { it.copy(favoritesTooltipShown = true) }
    }

    /**
     * Entry point from the screen; setting isLoading to true here is what allows loadInitialFlyer
     * to run.
     */
    fun start(flyerId: Int, offerId: Int, pageId: Int) {
        // The ids are taken only on the first call. Later calls keep the first ids and only retry
        // the load while it has not finished.
        if (!isStoreOffersOpen) {
            requestedFlyerId = flyerId
            requestedOfferId = offerId
            requestedPageId = pageId

            setHighlightedOffer(offerId)
            isStoreOffersOpen = true
            isLoading = true
        }
        loadInitialFlyer()
    }

    /**
     * The Positioned events only store targets; they show nothing until updateCoachMarks runs for
     * a settled page.
     */
    fun onEvent(event: FlyerScreenEvent) {
        when (event) {
            FlyerScreenEvent.BackClicked -> closeScreen()
            FlyerScreenEvent.NextFlyerClicked -> openNextFlyer()
            FlyerScreenEvent.OtherScreenOpened -> onOtherScreenOpened()
            FlyerScreenEvent.Resumed -> onResumed()
            FlyerScreenEvent.HighlightCleared -> resetSelection()
            FlyerScreenEvent.MenuToggled -> toggleMenu()
            FlyerScreenEvent.StoreOffersClicked -> showFlyerOffers()
            FlyerScreenEvent.PageIndexClicked -> showPageIndexMenu()
            FlyerScreenEvent.MyListClicked -> showMenuTop()
            FlyerScreenEvent.CoachMarkDismissed -> dismissCoachMark()
            FlyerScreenEvent.NextFlyerShown -> trackAction(TrackingEvent.NEXT_FLYER)
            FlyerScreenEvent.StoreNameClicked -> trackAction(TrackingEvent.STORE_NAME)
            is FlyerScreenEvent.ShareClicked -> openLinkToFlyer(event.activity)
            is FlyerScreenEvent.StoreFeedRequested -> loadStoreFeed(event.pageIndex)
            is FlyerScreenEvent.RelatedFlyersRequested -> loadRelatedFlyers(event.pageIndex)
            is FlyerScreenEvent.PageSelected -> onPageSelected(event.pageIndex)
            is FlyerScreenEvent.PageSettled -> showCoachMarksForPage(event.pageIndex)
            is FlyerScreenEvent.FavoriteButtonPositioned -> pendingInfo = event.target
            is FlyerScreenEvent.NextFlyerButtonPositioned -> pendingNextInfo = event.target
            is FlyerScreenEvent.HotspotPositioned -> offersByIndex[event.pageIndex] = event.target
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Destroys any banner ads still held when the view model ends.
        destroyBannerAds()
    }

    /**
     * Returns the same flow on every call, so all collectors share the effects.
     */
    fun effects(): SharedFlow<FlyerScreenEffect> = effectFlow

    fun pageEvents(): SharedFlow<Int> = pageEventFlow

    fun flyerReplacedEvents(): SharedFlow<Unit> = flyerReplacedEventFlow
}
