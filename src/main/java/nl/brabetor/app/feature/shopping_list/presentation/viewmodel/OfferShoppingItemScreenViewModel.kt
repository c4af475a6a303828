/*
 * Backs a screen showing one offer from a shopping list: it keeps screen state in a StateFlow and
 * sends one-off navigation effects through a channel. setArgs fills the offer from navigation
 * arguments, marks the content as pending and calls loadOffer. loadOffer fetches the full offer,
 * its related topics and related offers and merges them into state; while any of them stays
 * missing, every connection change runs the load again. Meanwhile init collects favorite,
 * shopping-list and offer-update streams and applies each emission to the objects already held in
 * state. UI actions arrive through onEvent, which dispatches to navigation, paging and analytics
 * helpers.
 */
package nl.brabetor.app.feature.shopping_list.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import unnamed.AnalyticsTracker
import nl.brabetor.app.core.network.ConnectionManager
import unnamed.Favorite
import unnamed.FavoriteRepository
import unnamed.GetOfferUseCase
import unnamed.GetRelatedOffersFeedUseCase
import unnamed.GetRelatedOffersUseCase
import unnamed.GetRelatedTopicsFeedUseCase
import unnamed.NavigationDirection
import unnamed.OfferDetailsDestination
import unnamed.OfferDetailsNavArgs
import unnamed.OfferRepository
import unnamed.OfferShoppingItemEffect
import unnamed.OfferShoppingItemEvent
import unnamed.OfferShoppingItemScreenArgs
import unnamed.OfferShoppingItemScreenState
import unnamed.PreviousScreen
import unnamed.RelatedOffersUpdater
import unnamed.ShoppingListInfo
import unnamed.ShoppingListRepository
import unnamed.ShoppingListStateMapper
import unnamed.TopicFeedItem
import unnamed.TrackButtonClickUseCase
import unnamed.TrackPageViewUseCase
import unnamed.TrackingAction
import unnamed.TrackingLabel
import unnamed.TrackingSource
import unnamed.TrackingType
import unnamed.toRelatedOfferItems
import unnamed.toRelatedOffersState

class OfferShoppingItemScreenViewModel(
    private val getOfferUseCase: GetOfferUseCase,
    private val getRelatedTopicsFeedUseCase: GetRelatedTopicsFeedUseCase,
    private val getRelatedOffersFeedUseCase: GetRelatedOffersFeedUseCase,
    private val getRelatedOffersUseCase: GetRelatedOffersUseCase,
    private val shoppingListRepository: ShoppingListRepository,
    private val connectionManager: ConnectionManager,
    private val offerRepository: OfferRepository,
    private val favoriteRepository: FavoriteRepository,
    private val trackButtonClickUseCase: TrackButtonClickUseCase,
    private val trackPageViewUseCase: TrackPageViewUseCase
) : ViewModel() {

    /**
     * Set only by setArgs and read only by trackItemOpened, which uses it as the card id for both
     * of its tracking calls.
     */
    private var itemId: Int? = null

    // True while the screen content still has to be (re)loaded, e.g. after a request returned nothing.
    private var loadPending = false

    /**
     * Several coroutines read and then write this state, so loadOffer and loadMoreRelatedOffers
     * write it through compareAndSet loops: if another update lands between the read and the
     * write, they rebuild from the fresh value instead of overwriting it.
     */
    private val mutableState = MutableStateFlow(OfferShoppingItemScreenState())
    val uiState = mutableState.asStateFlow()

    /**
     * Created with the default rendezvous capacity, so send suspends until the UI collects; that
     * is why the navigation helpers send from a launched coroutine. receiveAsFlow hands each
     * effect to only one collector.
     */
    private val eventChannel = Channel<OfferShoppingItemEffect>()
    val events = eventChannel.receiveAsFlow()

    /**
     * Each repository stream is collected in its own child coroutine because those collections do
     * not return. observeConnectionState comes last and suspends the parent coroutine while it
     * collects.
     */
    init {
        viewModelScope.launch {
            launch {
                favoriteRepository.observeFavorites().collectLatest { favorites ->
                    updateSelectedTopics(favorites)
                }
            }

            launch {
                shoppingListRepository.observeShoppingList().collectLatest { shoppingListItems ->
                    updateShoppingListStates(shoppingListItems)
                }
            }

            launch {
                offerRepository.observeOfferUpdates().collectLatest { updateRelatedOffers(it) }
            }

            observeConnectionState()
        }
    }

    fun setArgs(args: OfferShoppingItemScreenArgs) {
        // A missing offerId becomes -1, and loadOffer then requests that id as it stands.
        mutableState.update { currentState ->
            val offer = currentState.offer.copy(
                offerId = args.offerId?.toInt() ?: -1,
                image = args.image,
                endDate = args.endDate,
                oldPrice = args.oldPrice,
                productLink = args.productLink,
                shoppingListInfo = ShoppingListInfo(args.shoppingListId, args.shoppingListQuantity),
                clickoutUrl = args.clickoutUrl,
                startDate = args.startDate
            )

            // Price and discount are assigned as properties on the fresh copy rather than passed
            // to copy, so the previous state's offer object is not touched.
            offer.price = args.price
            offer.discount = args.discount

            currentState.copy(
                offer = offer,
                state = args.state
            )
        }

        // Stays null if the args carry no itemId, and then trackItemOpened does nothing.
        itemId = args.itemId
        // Must be set before loadOffer, which returns at once when nothing is pending. If the
        // device is offline, the flag keeps the load queued until observeConnectionState sees a
        // connection change.
        loadPending = true

        loadOffer()
    }

    fun onEvent(event: OfferShoppingItemEvent) {
        when (event) {
            OfferShoppingItemEvent.NavigateBack -> navigateBack()
            OfferShoppingItemEvent.RefreshShoppingListCount -> refreshShoppingListCount()
            OfferShoppingItemEvent.LoadMoreRelatedOffers -> loadMoreRelatedOffers()
            OfferShoppingItemEvent.NavigateToShoppingListScreen -> navigateToShoppingListScreen()
            // AddToShoppingList leads only to tracking here; this class does not change the
            // shopping list for it.
            OfferShoppingItemEvent.AddToShoppingList -> trackItemOpened()
            OfferShoppingItemEvent.ViewInFlyer -> onViewInFlyer()
            OfferShoppingItemEvent.CloseOffer -> onCloseOffer()
        }
    }

    private fun refreshShoppingListCount() {
        viewModelScope.launch {
            val currentOffer = uiState.value.offer
            // Uses the offer id held at the moment of the call. This method writes no state; the
            // screen changes only through the streams collected in init.
            shoppingListRepository.refreshShoppingListItem(currentOffer.offerId)
        }
    }

    private fun loadOffer() {
        if (!loadPending) return
        // When offline it returns before isLoading is set, so the screen shows no spinner for a
        // load that never started.
        if (!connectionManager.isConnected()) return

        viewModelScope.launch {
            mutableState.update { currentState ->
                currentState.copy(
                    isLoading = true
                )
            }

            val currentOffer = mutableState.value.offer
            // The offer and its related offers are requested in parallel; the related topics wait
            // for the loaded offer, whose topic name the args do not carry.
            val offerDeferred = async { getOfferUseCase(currentOffer.offerId) }
            // Waits for the offer request. If it yields null, the topic name of the offer built
            // from the args is used instead.
            val topicsDeferred = async { getRelatedTopicsFeedUseCase((offerDeferred.await() ?: currentOffer).topicName) }
            val offersDeferred = async { getRelatedOffersFeedUseCase(currentOffer.offerId) }

            val loadedOffer = offerDeferred.await()
            val topics = topicsDeferred.await()
            val relatedOffers = offersDeferred.await()

            // Retries until the merge is written against an unchanged state, so updates made by
            // other coroutines during the requests are kept.
            while (true) {
                val oldState = mutableState.value
                val newState = oldState.copy(
                    offer = loadedOffer ?: oldState.offer,
                    offerTopics = topics,
                    relatedOffers = relatedOffers?.let(::toRelatedOffersState),
                    isLoading = false
                )

                if (mutableState.compareAndSet(oldState, newState)) {
                    // Recomputed after each load. Example: the offer and topics arrive but related
                    // offers come back null, so the flag stays true and the next connection change
                    // requests all three again.
                    loadPending = loadedOffer == null ||
                        uiState.value.offerTopics == null ||
                        uiState.value.relatedOffers == null
                    break
                }
            }
        }
    }

    private fun trackItemOpened() {
        val selectedItemId = itemId ?: return
        val trackingType = TrackingType.SHOPPING_LIST_ITEM
        // Both calls run in one coroutine; the page view is a suspend call, so the card click is
        // tracked only after it returns.
        viewModelScope.launch {
            trackShoppingListAdd(trackingType, selectedItemId)
            trackCardClick(trackingType, selectedItemId)
        }
    }

    private fun onViewInFlyer() {
        AnalyticsTracker.trackClick(
            link = TrackingLabel.VIEW_IN_FLYER.key
        )
    }

    private fun onCloseOffer() {
        // Only launches a coroutine, so the card click below may be recorded before the view-offer
        // event.
        trackViewOffer()
        AnalyticsTracker.trackCardClick(
            type = TrackingType.CLICK_OUT_OFFER,
            cardId = uiState.value.offer.offerId,
            link = TrackingLabel.BACK.key
        )
    }

    private fun loadMoreRelatedOffers() {
        viewModelScope.launch {
            // Nothing to page until loadOffer has filled related offers.
            val currentRelatedOffers = mutableState.value.relatedOffers ?: return@launch
            if (
                currentRelatedOffers.isLoading ||
                currentRelatedOffers.totalCount == currentRelatedOffers.offers.size ||
                !currentRelatedOffers.hasNextPage
            ) {
                return@launch
            }

            mutableState.update {
                it.copy(
                    relatedOffers = currentRelatedOffers.copy(isLoading = true)
                )
            }

            // Pages by offset with a size of 20: with 20 offers loaded, the request asks for start
            // 20, limit 20.
            val moreOffers = getRelatedOffersUseCase(
                offerId = mutableState.value.offer.offerId,
                start = currentRelatedOffers.offers.size,
                limit = 20
            ).let(::toRelatedOfferItems)

            while (true) {
                val oldState = mutableState.value
                // Built from the snapshot taken before the request. An empty page sets hasNextPage
                // to false, so later calls stop at the guard.
                val newState = oldState.copy(
                    relatedOffers = currentRelatedOffers.copy(
                        offers = currentRelatedOffers.offers + moreOffers,
                        isLoading = false,
                        hasNextPage = moreOffers.isNotEmpty()
                    )
                )

                if (mutableState.compareAndSet(oldState, newState)) return@launch
            }
        }
    }

    private fun navigateBack() {
        viewModelScope.launch {
            eventChannel.send(OfferShoppingItemEffect.NavigateBack)
        }
    }

    private fun navigateToOffer(direction: NavigationDirection) {
        viewModelScope.launch {
            eventChannel.send(OfferShoppingItemEffect.Navigate(direction))
        }
    }

    private fun navigateToShoppingListScreen() {
        val currentOfferScreen = uiState.value.offer
        // A missing name is passed on as an empty string.
        val offerTitle = currentOfferScreen.name.orEmpty()
        navigateToOffer(
            OfferDetailsDestination.createDirection(
                OfferDetailsNavArgs(
                    currentOfferId = currentOfferScreen.offerId,
                    currentOfferName = offerTitle,
                    state = currentOfferScreen.state,
                    previousScreen = PreviousScreen.SHOPPING_LIST_SCREEN
                )
            )
        )
    }

    private fun trackCardClick(trackingType: TrackingType, selectedItemId: Int) {
        AnalyticsTracker.trackCardClick(
            type = trackingType,
            cardId = selectedItemId
        )
    }

    private fun trackViewOffer() {
        // The offer is read before launching so the tracked id is the one on screen when the call
        // was made.
        val currentOffer = uiState.value.offer
        viewModelScope.launch {
            trackButtonClickUseCase(
                analytics = TrackingAction.VIEW_OFFER.key,
                actionEvent = TrackingType.OFFER.key,
                screenSource = TrackingSource.OFFER_SHOPPING_LIST,
                cardTargetType = "offer",
                cardTargetValue = currentOffer.offerId.toString()
            )
        }
    }

    private suspend fun trackShoppingListAdd(trackingType: TrackingType, selectedItemId: Int) {
        trackPageViewUseCase(
            trackingEvent = trackingType,
            cardType = selectedItemId
        )
    }

    private fun updateSelectedTopics(favorites: List<Favorite>) {
        // Does nothing until topics have loaded. Otherwise it sets each topic item's favorite flag
        // in place, and items of other types are left as they are.
        val offerTopics = mutableState.value.offerTopics ?: return
        offerTopics.items.forEach { item ->
            if (item is TopicFeedItem) {
                item.isFavorite = favorites.any { it.topicId == item.topicId }
            }
        }
    }

    private fun updateRelatedOffers(updatedOffers: List<*>) {
        // Ignores updates until related offers exist; after that it hands the current offer list
        // to RelatedOffersUpdater together with the updated offers.
        val currentRelatedOffers = mutableState.value.relatedOffers ?: return
        RelatedOffersUpdater.update(currentRelatedOffers.offers, updatedOffers)
    }

    private fun updateShoppingListStates(listStates: Map<*, *>) {
        val currentOffer = mutableState.value.offer
        // The offer is always present and always gets the list states. Related offers get them
        // only once they have loaded.
        ShoppingListStateMapper.applyToOffer(currentOffer, listStates)

        val relatedOffers = mutableState.value.relatedOffers
        if (relatedOffers != null) {
            ShoppingListStateMapper.applyToOffers(relatedOffers.offers, listStates)
        }
    }

    private suspend fun observeConnectionState() {
        // Any emission, whatever its value, retries a pending load. loadOffer checks the
        // connection again, so an emission for going offline returns without loading.
        connectionManager.connectionChanges().collect {
            if (loadPending) loadOffer()
        }
    }
}
