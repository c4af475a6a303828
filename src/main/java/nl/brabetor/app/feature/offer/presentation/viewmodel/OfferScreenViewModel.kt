/*
 * Drives an offer detail screen by holding its state in a StateFlow and sending one-shot
 * navigation and close effects through a channel. On creation it starts collectors for favorites,
 * shopping-list item states, shopping-list items and offer updates, then syncs viewed offers and
 * listens for a restored connection. `start` must run before any loading happens. It records the
 * offer id and marks the model ready, then `refreshOffer` loads the offer, three feeds in parallel
 * and a banner ad. UI input arrives through `onEvent`, which hands each event to a private handler
 * for paging, sharing, navigation or tracking.
 */
package nl.brabetor.app.feature.offer.presentation.viewmodel

import android.app.Activity
import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.folhetospromocionais.app.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import unnamed.BannerAd
import unnamed.ButtonAction
import unnamed.ButtonLocation
import unnamed.ClickTarget
import nl.brabetor.app.core.network.ConnectionManager
import unnamed.DeepLinkBuilder
import unnamed.Destination
import unnamed.Destinations
import unnamed.DeviceInfo
import unnamed.Favorite
import unnamed.FavoriteRepository
import unnamed.FeedOfferUpdater
import unnamed.FeedType
import unnamed.GetOfferUseCase
import unnamed.GetOffersForStoreFeedUseCase
import unnamed.GetOffersForStoreUseCase
import unnamed.GetRelatedOffersFeedUseCase
import unnamed.GetRelatedOffersUseCase
import unnamed.GetRelatedTopicsFeedUseCase
import unnamed.LinkType
import unnamed.Offer
import unnamed.OfferCard
import unnamed.OfferRepository
import unnamed.OfferScreenEffect
import unnamed.OfferScreenEvent
import unnamed.OfferScreenState
import unnamed.ShareHelper
import unnamed.ShoppingListMarker
import unnamed.ShoppingListRepository
import unnamed.StoreArgs
import unnamed.TrackButtonClickUseCase
import unnamed.TrackPageViewUseCase
import unnamed.Tracker
import unnamed.TrackingPage

class OfferScreenViewModel(
    private val application: Application,
    private val getOfferUseCase: GetOfferUseCase,
    private val getRelatedTopicsFeedUseCase: GetRelatedTopicsFeedUseCase,
    private val getRelatedOffersFeedUseCase: GetRelatedOffersFeedUseCase,
    private val getRelatedOffersUseCase: GetRelatedOffersUseCase,
    private val getOffersForStoreFeedUseCase: GetOffersForStoreFeedUseCase,
    private val getOffersForStoreUseCase: GetOffersForStoreUseCase,
    private val shoppingListRepository: ShoppingListRepository,
    private val connectionManager: ConnectionManager,
    private val offerRepository: OfferRepository,
    private val favoriteRepository: FavoriteRepository,
    private val trackButtonClickUseCase: TrackButtonClickUseCase,
    private val trackPageViewUseCase: TrackPageViewUseCase
) : ViewModel() {

    /**
     * Writers include the collectors, `refreshOffer` and the ad listener, and all of them change
     * state through `update`, so each copy is applied atomically to the latest value.
     */
    private val uiState = MutableStateFlow(OfferScreenState())

    val uiStateFlow: StateFlow<OfferScreenState> = uiState.asStateFlow()

    /**
     * A channel created with default arguments is a rendezvous channel, so `send` suspends until a
     * collector of `events` receives, and each effect reaches a single collector once.
     */
    private val eventChannel = Channel<OfferScreenEffect>()

    val events: Flow<OfferScreenEffect> = eventChannel.receiveAsFlow()

    /**
     * Stays -1 until `start`; loading cannot use it earlier because `refreshOffer` also requires
     * `ready`.
     */
    private var offerId = -1

    /**
     * Copied from the loaded offer in `refreshOffer`, and used as the store key when paging store
     * offers.
     */
    private var storeId = -1

    /**
     * Starts true and becomes false only after a refresh finds both offer feeds present; while
     * false, neither reconnects nor `refreshOffer` reload anything.
     */
    private var active = true

    private var ready = false

    private var pending = false

    /**
     * Set by `shareOffer` and cleared by `onReturnFromLink`, so coming back from the share sheet
     * is not tracked as a fresh view of the offer.
     */
    private var linkOpened = false

    /**
     * Each collector gets its own child coroutine because `collectLatest` never returns. Launching
     * them first means they are running before `syncViewedOffers` suspends.
     */
    init {
        viewModelScope.launch {
            launch {
                favoriteRepository.observeFavorites().collectLatest { updateFavoriteFlags(it) }
            }
            launch {
                shoppingListRepository.observeItemStates().collectLatest { markShoppingListOffers(it) }
            }
            launch {
                shoppingListRepository.observeItems().collectLatest { updateShoppingListCount(it.size) }
            }
            launch {
                offerRepository.observeOfferUpdates().collectLatest { markViewedOffers(it) }
            }
            // `observeConnection` only starts once `syncViewedOffers` returns, and its `collect` then suspends
            // this coroutine for the life of the scope.
            syncViewedOffers()
            observeConnection()
        }
    }

    // Reloads the offer whenever the connection comes back and the screen is not complete yet.
    private suspend fun observeConnection() {
        connectionManager.connectionRestored().collect {
            if (active) refreshOffer()
        }
    }

    private suspend fun syncViewedOffers() {
        offerRepository.sync()
    }

    private suspend fun saveViewedOffer(offer: Offer) {
        offerRepository.saveViewed(offer)
    }

    /**
     * Requires all three conditions. For example, if `start(42, false)` is called while offline,
     * nothing loads until `connectionRestored` emits, and the load then runs only if `active` is
     * still true.
     */
    private fun refreshOffer() {
        if (active && !connectionManager.isOffline() && ready) {
            viewModelScope.launch {
                uiState.update { it.copy(isLoading = true) }
                // On a null result only the spinner is cleared and `active` is left as it was, so
                // a later reconnect tries again.
                val offer = getOfferUseCase(offerId)
                if (offer == null) {
                    uiState.update { it.copy(isLoading = false) }
                    return@launch
                }
                storeId = offer.storeId
                // The three feed requests run concurrently as children of this coroutine and are
                // awaited inside `update`, which is inline and so allows suspending calls.
                val relatedTopics = async { getRelatedTopicsFeedUseCase(offer.topicQuery) }
                val relatedOffers = async { getRelatedOffersFeedUseCase(offerId) }
                val storeOffers = async { getOffersForStoreFeedUseCase(storeId) }
                // The banner is stored in state before the offer update below, and that update
                // copies the latest state, so the new banner is kept.
                loadBannerAd()
                uiState.update {
                    it.copy(
                        offer = offer,
                        relatedTopics = relatedTopics.await(),
                        relatedOffers = relatedOffers.await(),
                        storeOffers = storeOffers.await(),
                        isLoading = false
                    )
                }
                val state = uiStateFlow.value
                // Keep retrying on reconnect until both offer feeds are present.
                active = state.relatedOffers == null || state.storeOffers == null
                // Runs only after state has been published, so a failure while saving cannot hide
                // the loaded offer.
                saveViewedOffer(offer)
            }
        }
    }

    /**
     * The page view use case finishes before the screen event is sent, because both run in order
     * in one coroutine.
     */
    private fun trackOfferSeen() {
        viewModelScope.launch {
            val screen = TrackingPage.OFFER
            trackPageView(screen)
            trackEvent(screen)
        }
    }

    private fun trackOfferView() {
        trackButtonClick(ButtonLocation.OFFER_SCREEN, ButtonAction.VIEW_OFFER.key)
    }

    /**
     * Loads an ad unit sized for the device and stores it in state for the UI.
     */
    private fun loadBannerAd() {
        // A reload replaces the banner: the old one is destroyed first.
        destroyBannerAd()
        val banner = BannerAd(
            application,
            selectBannerSize(),
            R.string.ad_manager_offer1_banner_unit_id,
            listener = object : AdListener() {
                // A failed load clears the banner from state so the screen stops reserving space
                // for it.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    uiState.update { it.copy(banner = null) }
                }
            }
        )
        banner.load()
        uiState.update { it.copy(banner = banner) }
    }

    private fun destroyBannerAd() = currentBannerAd()?.destroy()

    /**
     * A tablet gets LEADERBOARD and any other device gets LARGE_BANNER.
     */
    private fun selectBannerSize(): AdSize {
        return if (DeviceInfo.isTablet()) AdSize.LEADERBOARD else AdSize.LARGE_BANNER
    }

    /**
     * Launched because `send` on the rendezvous channel suspends until the screen collects the
     * effect.
     */
    private fun emitEvent(destination: Destination) {
        viewModelScope.launch {
            eventChannel.send(OfferScreenEffect.Navigate(destination))
        }
    }

    private fun emitCloseEvent() {
        viewModelScope.launch {
            eventChannel.send(OfferScreenEffect.Close)
        }
    }

    private fun currentBannerAd(): BannerAd? = uiState.value.banner

    /**
     * Called on every resume. If a share opened the sheet, that one resume is skipped and the flag
     * is reset, so the next resume tracks the view again.
     */
    private fun onReturnFromLink() {
        if (!linkOpened) {
            trackOfferSeen()
        }
        linkOpened = false
    }

    /**
     * Does nothing while disconnected, and a feed type that matches neither key is ignored.
     */
    private fun loadFeedForType(type: String) {
        if (!connectionManager.isConnected()) return
        viewModelScope.launch {
            when (type) {
                FeedType.RELATED_OFFERS.key -> runLoadMoreRelatedOffers()
                FeedType.STORE_OFFERS.key -> runLoadMoreStoreOffers()
            }
        }
    }

    private fun runLoadMoreStoreOffers() {
        viewModelScope.launch {
            loadMoreStoreOffers()
        }
    }

    private fun runLoadMoreRelatedOffers() {
        viewModelScope.launch {
            loadMoreRelatedOffers()
        }
    }

    /**
     * Pages by offset, with offset equal to items already held and a page size of 20. For example,
     * with 20 of 45 loaded it requests offset 20 and ends with 40. An empty page sets `hasMore`
     * false, which stops further calls. The feed object is changed in place rather than through
     * `uiState.update`.
     */
    private suspend fun loadMoreStoreOffers() {
        val feed = uiState.value.storeOffers ?: return
        // `isLoading` blocks overlapping requests, and a full count or a false `hasMore` stops
        // paging.
        if (feed.isLoading || feed.totalCount == feed.items.size || feed.hasMore.not()) return
        feed.isLoading = true
        val offers = getOffersForStoreUseCase(storeId, feed.items.size, 20)
        feed.hasMore = offers.isNotEmpty()
        feed.isLoading = false
        feed.items = feed.items + offers
    }

    /**
     * Uses the same paging rules as `loadMoreStoreOffers`, keyed by the offer id instead of the
     * store id.
     */
    private suspend fun loadMoreRelatedOffers() {
        val feed = uiState.value.relatedOffers ?: return
        if (feed.isLoading || feed.totalCount == feed.items.size || feed.hasMore.not()) return
        feed.isLoading = true
        val offers = getRelatedOffersUseCase(offerId, feed.items.size, 20)
        feed.hasMore = offers.isNotEmpty()
        feed.isLoading = false
        feed.items = feed.items + offers
    }

    private fun openStore() {
        val offer = uiStateFlow.value.offer
        // A missing retailer name becomes an empty string; the id and logo are passed as they are.
        val args = StoreArgs(offer.retailerId, offer.retailerName ?: "", offer.retailerLogo)
        emitEvent(Destinations.store(args))
    }

    private fun toggleExpanded() {
        uiState.update { it.copy(isExpanded = !it.isExpanded) }
    }

    private fun shareOffer(activity: Activity) {
        // Without a share URL the method returns before setting `linkOpened`, so the next resume
        // is still tracked.
        val shareUrl = uiState.value.offer.shareUrl ?: return
        linkOpened = true
        val url = DeepLinkBuilder.build(LinkType.LINK_TO_OFFER, shareUrl)
        ShareHelper.share(activity, url)
    }

    private fun trackStoreOffersClick() {
        Tracker.trackClick(ClickTarget.STORE_OFFERS.key)
    }

    private fun trackStoreNameClick() {
        Tracker.trackClick(ClickTarget.STORE_NAME.key)
    }

    /**
     * The view-offer button click is tracked first, then a click-out screen event with the back
     * target.
     */
    private fun trackViewOfferClick() {
        viewModelScope.launch {
            trackOfferView()
            Tracker.trackScreenEvent(TrackingPage.CLICK_OUT_OFFER, offerId, ClickTarget.BACK.key)
        }
    }

    private fun trackOpenMyList() {
        trackButtonClick(ButtonLocation.MENU_TOP, ButtonAction.OPEN_MY_LIST.key)
    }

    /**
     * Tags each click with the offer page, the offer id as text (\"-1\" before `start`) and the
     * item type \"offer\".
     */
    private fun trackButtonClick(location: ButtonLocation, name: String) {
        viewModelScope.launch {
            trackButtonClickUseCase(
                name,
                TrackingPage.OFFER.key,
                location,
                itemId = offerId.toString(),
                itemType = "offer"
            )
        }
    }

    private fun trackEvent(screen: TrackingPage) {
        Tracker.trackScreenEvent(screen, offerId)
    }

    private suspend fun trackPageView(screen: TrackingPage) {
        trackPageViewUseCase(screen, itemId = offerId)
    }

    /**
     * Only `OfferCard` items in the related-topics section are updated; a card is marked favorite
     * when any favorite has its offer id. The list is ignored while that section is null.
     */
    private fun updateFavoriteFlags(list: List<Favorite>) {
        val section = uiState.value.relatedTopics ?: return
        section.items.filterIsInstance<OfferCard>().forEach { card ->
            card.setFavorite(list.any { favorite -> favorite.offerId == card.offerId })
        }
    }

    /**
     * Passes the emitted updates to both offer feeds; a feed that has not loaded yet is skipped.
     */
    private fun markViewedOffers(list: List<Any>) {
        uiState.value.relatedOffers?.let { FeedOfferUpdater.update(it.items, list) }
        uiState.value.storeOffers?.let { FeedOfferUpdater.update(it.items, list) }
    }

    /**
     * Applies the shopping-list state map to the main offer and to the items of both feeds, each
     * of which is changed in place.
     */
    private fun markShoppingListOffers(map: Map<String, String?>) {
        val offer = uiState.value.offer
        ShoppingListMarker.markOffer(offer, map)
        uiState.value.relatedOffers?.let { ShoppingListMarker.markItems(it.items, map) }
        uiState.value.storeOffers?.let { ShoppingListMarker.markItems(it.items, map) }
    }

    private fun updateShoppingListCount(count: Int) {
        uiState.update { it.copy(shoppingListCount = count) }
    }

    /**
     * Entry point for the screen. Setting `ready` before calling `refreshOffer` is what lets the
     * first load run.
     */
    fun start(offerId: Int, pending: Boolean) {
        this.offerId = offerId
        this.pending = pending
        ready = true
        refreshOffer()
    }

    /**
     * Maps each UI event to one private handler; nothing is returned, and results reach the UI
     * through `uiStateFlow` or `events`.
     */
    fun onEvent(event: OfferScreenEvent) {
        when (event) {
            OfferScreenEvent.StoreClicked -> openStore()
            OfferScreenEvent.CloseClicked -> emitCloseEvent()
            OfferScreenEvent.ExpandToggled -> toggleExpanded()
            OfferScreenEvent.Resumed -> onReturnFromLink()
            OfferScreenEvent.ViewOfferClicked -> trackViewOfferClick()
            OfferScreenEvent.StoreNameClicked -> trackStoreNameClick()
            OfferScreenEvent.StoreOffersClicked -> trackStoreOffersClick()
            OfferScreenEvent.MyListClicked -> trackOpenMyList()
            is OfferScreenEvent.ShareClicked -> shareOffer(event.activity)
            is OfferScreenEvent.LoadMore -> loadFeedForType(event.feedType)
        }
    }

    /**
     * Destroys the banner held in state when the ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        destroyBannerAd()
    }
}
