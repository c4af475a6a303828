/*
 * Turns UI events from the main screen into navigation requests, outbound URLs, search state,
 * favorite changes, shopping-list changes and analytics calls, and exposes the outcomes as flows
 * the UI collects. onEvent and onSearchEvent are the two entry points. Each routes an event to a
 * private handler that emits through a rendezvous channel, rewrites a MutableStateFlow with copy,
 * or launches a use case in viewModelScope. Push notification links are either handled at once or
 * parked until consumePendingNotificationLink is called. Favorite toggles and shopping-list
 * additions first read the stored settings to decide whether a time-based prompt is due.
 */
package nl.brabetor.app.core.presentation.viewmodel

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.ads.MobileAds
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import nl.brabetor.app.core.presentation.state.SearchState
import unnamed.AddItemToShoppingListUseCase
import unnamed.AllCategoriesDestination
import unnamed.AnalyticsTracker
import unnamed.AppSettingsRepository
import unnamed.AppUpdateState
import unnamed.BannerTarget
import unnamed.BuildVersion
import unnamed.ButtonLocation
import unnamed.CategoryArgs
import unnamed.CategoryDestination
import unnamed.CategoryFeedItem
import unnamed.ClickTarget
import nl.brabetor.app.core.network.ConnectionManager
import unnamed.ConsentManager
import unnamed.ContentType
import unnamed.DealsDestination
import unnamed.DeleteFavoriteStoresUseCase
import unnamed.DeleteFavoriteTopicsUseCase
import unnamed.Destination
import unnamed.DismissAction
import unnamed.FavoritesArgs
import unnamed.FeaturedStoreSection
import unnamed.FeedAlias
import unnamed.FeedItem
import unnamed.FeedSection
import unnamed.FlyerDestination
import unnamed.FlyerFeedItem
import unnamed.FlyerImpression
import unnamed.FlyerImpressionManager
import unnamed.FlyerPageArgs
import unnamed.FlyerPageDestination
import unnamed.FlyersDestination
import unnamed.GetFlyersForSearchUseCase
import unnamed.GetGeneralSearchResultUseCase
import unnamed.GetOffersForSearchUseCase
import unnamed.GetPopularSearchesUseCase
import unnamed.GetRecentSearchesUseCase
import unnamed.GetTopicsForSearchUseCase
import unnamed.HomeDestination
import unnamed.Hotspot
import unnamed.InAppUpdateManager
import unnamed.Link
import unnamed.LinkType
import unnamed.LoadingState
import unnamed.LocationDestination
import unnamed.Logger
import unnamed.MainEvent
import unnamed.MyListDestination
import unnamed.NavigationEvent
import unnamed.NavigationSource
import unnamed.NotificationPermissions
import unnamed.Offer
import unnamed.OfferDetailDestination
import unnamed.OfferItemArgs
import unnamed.OfferItemDestination
import unnamed.OffersDestination
import unnamed.PopularKeywordsDestination
import unnamed.ProductDetailArgs
import unnamed.ProductDetailDestination
import unnamed.ProductItem
import unnamed.PromotionsDestination
import unnamed.PushSettingsDestination
import unnamed.PutFavoriteStoresUseCase
import unnamed.PutFavoriteTopicsUseCase
import unnamed.PutNotificationSettingsUseCase
import unnamed.RegisterPushNotificationClickUseCase
import unnamed.SearchArgs
import unnamed.SearchEvent
import unnamed.SearchResults
import unnamed.SearchResultsDestination
import unnamed.SearchTab
import unnamed.SearchType
import unnamed.SettingsDestination
import unnamed.ShoppingListItem
import unnamed.ShoppingListRepository
import unnamed.SnackbarManager
import unnamed.StoreDetailDestination
import unnamed.StoreFeedItem
import unnamed.StoreRecentSearchUseCase
import unnamed.StoriesDestination
import unnamed.Topic
import unnamed.TopicArgs
import unnamed.TopicDestination
import unnamed.TrackButtonClickUseCase
import unnamed.TrackNotificationOpenUseCase
import unnamed.TrackSearchImpressionUseCase
import unnamed.TrackingTag
import unnamed.UrlFormatter

/**
 * Main ViewModel of the app: navigation, search, favorites, shopping list and notification handling.
 */
class MainViewModel(
    private val putFavoriteStoresUseCase: PutFavoriteStoresUseCase,
    private val deleteFavoriteStoresUseCase: DeleteFavoriteStoresUseCase,
    private val putFavoriteTopicsUseCase: PutFavoriteTopicsUseCase,
    private val deleteFavoriteTopicsUseCase: DeleteFavoriteTopicsUseCase,
    private val getPopularSearchesUseCase: GetPopularSearchesUseCase,
    private val getRecentSearchesUseCase: GetRecentSearchesUseCase,
    private val getGeneralSearchResultUseCase: GetGeneralSearchResultUseCase,
    private val getOffersForSearchUseCase: GetOffersForSearchUseCase,
    private val getFlyersForSearchUseCase: GetFlyersForSearchUseCase,
    private val getTopicsForSearchUseCase: GetTopicsForSearchUseCase,
    private val storeRecentSearchUseCase: StoreRecentSearchUseCase,
    private val connectionManager: ConnectionManager,
    private val shoppingListRepository: ShoppingListRepository,
    private val putNotificationSettingsUseCase: PutNotificationSettingsUseCase,
    private val appSettingsRepository: AppSettingsRepository,
    private val consentManager: ConsentManager,
    private val inAppUpdateManager: InAppUpdateManager,
    private val flyerImpressionManager: FlyerImpressionManager,
    private val trackButtonClickUseCase: TrackButtonClickUseCase,
    private val trackNotificationOpenUseCase: TrackNotificationOpenUseCase,
    private val trackSearchImpressionUseCase: TrackSearchImpressionUseCase,
    private val addItemToShoppingListUseCase: AddItemToShoppingListUseCase,
    private val registerPushNotificationClickUseCase: RegisterPushNotificationClickUseCase,
) : ViewModel() {

    // Holds the coroutine of the latest general search. startSearch cancels it before launching a
    // new one, so only the newest query's results are written to the state.
    private var searchJob: Job? = null
    // Holds a notification link whose handling was deferred. It keeps at most one link, so a
    // second deferred notification replaces the first if the first has not been consumed yet.
    private var pendingNotificationLink: Link? = null

    // Emits whether the prompt has been completed, recomputed on each settings emission. map
    // builds a cold flow, so each collector of getSettingsFlow starts its own collection of the
    // repository flow.
    private val settingsState: Flow<Boolean> = appSettingsRepository.settings
        .map { settings -> settings.isPromptCompleted }

    // Each private mutable holder is paired with a read-only view. Only this class writes them.
    // The loading flow is toggled only around favorite add and remove calls, separately from the
    // search loading flag.
    private val _loadingFlow = MutableStateFlow(LoadingState())
    private val loadingState: StateFlow<LoadingState> = _loadingFlow.asStateFlow()
    private val _searchFlow = MutableStateFlow(SearchState())
    private val searchState: StateFlow<SearchState> = _searchFlow.asStateFlow()
    private val _appUpdateFlow = MutableStateFlow(AppUpdateState())
    private val appUpdateState: StateFlow<AppUpdateState> = _appUpdateFlow.asStateFlow()
    // Channels built with the default constructor are rendezvous: send suspends until the UI
    // collects, each event reaches a single collector, and nothing is replayed. For this reason
    // every sender in this class launches a coroutine instead of suspending its caller.
    private val _navigationFlow = Channel<NavigationEvent>()
    private val navigationEvents: Flow<NavigationEvent> = _navigationFlow.receiveAsFlow()
    // Carries a bare signal with no Destination attached, and is fired only from the
    // favorite-stores feed title.
    private val _favoriteStoresFlow = Channel<Unit>()
    private val favoriteStoresEvents: Flow<Unit> = _favoriteStoresFlow.receiveAsFlow()
    // Carries URLs that have already been passed through UrlFormatter, for the UI to open outside
    // the in-app navigation.
    private val _urlFlow = Channel<String>()
    private val urlEvents: Flow<String> = _urlFlow.receiveAsFlow()

    // The store map is keyed by offer id and the topic map by topic name. A finished job stays in
    // its map until a later call for the same key replaces it.
    private val _storeJobs = LinkedHashMap<Int, Job>()
    private val _topicJobs = LinkedHashMap<String, Job>()

    // Starts three collections that run until viewModelScope is cancelled. All of them write into
    // state flows that the getters below expose.
    init {
        viewModelScope.launch {
            // Popular and recent searches each get their own child coroutine because collect
            // suspends until its flow completes. They are launched before the collectLatest below,
            // which suspends the parent, so they start regardless of whether that collection ever
            // ends.
            launch {
                // Each emission replaces only popularSearches and leaves the rest of the search
                // state unchanged. The recent-searches collector does the same for recentSearches.
                getPopularSearchesUseCase().collect { searches ->
                    _searchFlow.update { state -> state.copy(popularSearches = searches) }
                }
            }
            launch {
                getRecentSearchesUseCase().collect { searches ->
                    _searchFlow.update { state -> state.copy(recentSearches = searches) }
                }
            }
            // The in-app update state is what feeds the app update flow here.
            inAppUpdateManager.updateState.collectLatest { state ->
                _appUpdateFlow.value = state
            }
        }
    }

    // Dispatches every MainEvent case. Most branches delegate to a single private handler; a few
    // record an analytics value first. The method never suspends, because every handler either
    // updates state directly or launches a coroutine.
    fun onEvent(event: MainEvent) {
        when (event) {
            MainEvent.HomeClicked -> navigateToHome()
            MainEvent.OffersClicked -> navigateToOffers()
            MainEvent.AllCategoriesClicked -> navigateToAllCategories()
            MainEvent.SettingsClicked -> navigateToSettings()
            MainEvent.PromotionsClicked -> navigateToPromotions()
            MainEvent.FlyersClicked -> navigateToFlyers()
            MainEvent.MyListClicked -> {
                // The navigation source is set synchronously, before navigate even launches its
                // sending coroutine.
                AnalyticsTracker.setNavigationSource(NavigationSource.MY_LIST.value)
                navigateToMyList()
            }

            is MainEvent.FlyerVisibilityChanged -> onFlyerVisibilityChanged(event.isVisible, event.flyer)
            is MainEvent.FeedItemClicked -> handleItemClick(event.item, event.onDismiss)
            is MainEvent.HotspotClicked -> {
                // Registered for every hotspot click, whether it ends in a click-out or in the
                // offer detail screen.
                AnalyticsTracker.registerItemClick()
                trackHotspotClickAndNavigate(event.hotspot)
            }

            is MainEvent.LinkClicked -> openLink(event.url)
            is MainEvent.UrlClicked -> openUrl(event.url)
            is MainEvent.StoriesClicked -> trackStoriesAndNavigate(event.startPage)
            is MainEvent.PopularKeywordsClicked -> navigateToPopularKeywords(event.isTrending)
            is MainEvent.PushSettingsClicked -> navigateToPushSettings(event.isOnboarding)

            // Shopping list events
            is MainEvent.AddOfferToList -> addOfferToList(event.offer, event.page, event.buttonLocation)
            is MainEvent.RemoveOfferFromList -> removeOfferFromList(event.offer)
            is MainEvent.AddItemToList -> addToShoppingList(event.item, event.page, event.buttonLocation)
            is MainEvent.RemoveItemFromList -> removeItemFromList(event.item)
            is MainEvent.AddTopicToList -> addTopicToList(event.topic, event.page, event.buttonLocation)
            is MainEvent.RemoveTopicFromList -> removeTopicFromList(event.topic)

            // Favorite events
            is MainEvent.FavoriteStoreClicked -> handleFavoriteStoreClick(
                event.storeId,
                event.storeName,
                event.addToFavorites,
                event.page,
                event.buttonLocation,
                event.showFeedback
            )

            is MainEvent.FavoriteTopicClicked -> {
                // The fields are unpacked because handleFavoriteKeywordClick takes showFeedback
                // before page and buttonLocation, an argument order that differs from the store
                // handler.
                val topicId = event.topicId
                val topicName = event.topicName
                val addToFavorites = event.addToFavorites
                val page = event.page
                val buttonLocation = event.buttonLocation
                handleFavoriteKeywordClick(topicId, topicName, addToFavorites, event.showFeedback, page, buttonLocation)
            }

            is MainEvent.OfferChanged -> handleStoreJob(event.offer)
            is MainEvent.StoreClicked -> navigateToFlyer(event.store, event.sourceType)
            is MainEvent.TopicChanged -> handleTopicJob(event.topicId)
            is MainEvent.StoreDetailClicked -> navigateToStoreDetail(event.featuredStoreItem)
            is MainEvent.FeedTitleClicked -> handleFeedTitleClick(event.feedItem)
            is MainEvent.SplashClicked -> {
                // For tracking, a missing target id is sent as -1, while handleLink falls back to
                // 0 for the same missing id.
                val splash = event.link
                val targetId = splash.target.targetId
                AnalyticsTracker.trackClick(TrackingTag.SPLASH_SCREEN, targetId ?: -1)
                handleLink(splash.target)
            }

            is MainEvent.FlyerPageClicked -> navigateToFlyerPage(event.flyerId, event.offerId, event.page)
            is MainEvent.LocationClicked -> navigateToLocation(event.isOnboarding, event.hasPermission)
            is MainEvent.CategoryClicked -> navigateToCategory(event.category)
            is MainEvent.ItemClicked -> {
                // Registered before the item's type decides between the offer item screen and the
                // product detail screen.
                AnalyticsTracker.registerItemClick()
                navigateToItem(event.item)
            }

            is MainEvent.SearchClicked -> navigateToSearchResults(searchResults = event.search)
            is MainEvent.BannerClicked -> handleBannerClick(event.banner)
        }
    }

    // Dispatches every SearchEvent case. All branches either update _searchFlow or start
    // coroutines, so the call returns immediately.
    fun onSearchEvent(event: SearchEvent) {
        when (event) {
            SearchEvent.SaveRecentSearch -> saveRecentSearch()
            SearchEvent.ClearQuery -> clearSearchQuery()
            SearchEvent.OpenSearch -> setSearchFocused()
            is SearchEvent.LoadMore -> performSearch(event.type)
            is SearchEvent.QueryChanged -> setSearchQuery(event.query, event.trackingTag)
            is SearchEvent.ActiveChanged -> setSearchActive(event.isActive)
            is SearchEvent.ScrollPositionChanged -> updateFlyerCounts(
                event.index,
                event.offset,
                event.tab
            )

            is SearchEvent.TabSelected -> changeSearchTab(
                event.tab,
                event.scrollIndex,
                event.scrollOffset,
                event.previousTab,
                event.trackingTag
            )
        }
    }

    // The public accessors return read-only views, so collectors cannot push values back into the
    // private flows or channels.
    fun getNavigationFlow(): Flow<NavigationEvent> = navigationEvents

    fun getLoadingFlow(): StateFlow<LoadingState> = loadingState

    fun getUrlFlow(): Flow<String> = urlEvents

    fun getFavoriteStoresFlow(): Flow<Unit> = favoriteStoresEvents

    fun getAppUpdateFlow(): StateFlow<AppUpdateState> = appUpdateState

    fun getSettingsFlow(): Flow<Boolean> = settingsState

    fun getSearchFlow(): StateFlow<SearchState> = searchState

    // Ads are initialised only when the consent manager allows ad requests; otherwise the call
    // returns with no side effect. The SDK call runs on the IO dispatcher, so it does not block
    // the caller's thread.
    fun initializeAds(activity: Activity) {
        if (!consentManager.canRequestAds(activity)) {
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            MobileAds.initialize(activity)
        }
    }

    // Both update methods only forward to the in-app update manager. The manager publishes its
    // state back through the collection started in init.
    fun setUpdateLauncher(launcher: ActivityResultLauncher<IntentSenderRequest>) {
        inAppUpdateManager.setLauncher(launcher)
    }

    fun onUpdateResult(result: ActivityResult) {
        inAppUpdateManager.onUpdateResult(result)
    }

    // Handles the deferred link at most once. handleLink only launches coroutines and returns, and
    // the field is cleared afterwards, so a second call does nothing until another deferred
    // notification arrives.
    fun consumePendingNotificationLink() {
        val link = pendingNotificationLink
        if (link != null) {
            handleLink(link)
            pendingNotificationLink = null
        }
    }

    // Tracking runs first, and it runs whether or not navigation is deferred.
    fun handleNotificationExtras(bundle: Bundle, deferNavigation: Boolean) {
        trackNotificationClick(bundle)
        handlePushNotificationExtras(bundle, deferNavigation)
    }

    // The permission state is read synchronously on the calling thread. The coroutine passes it to
    // putNotificationSettingsUseCase and writes it into the app settings only after that
    // suspending call returns.
    fun syncNotificationSettings(context: Context) {
        val notificationsEnabled = NotificationPermissions.isEnabled(context)
        viewModelScope.launch {
            putNotificationSettingsUseCase(notificationsEnabled)
            updateNotificationSetting(notificationsEnabled)
        }
    }

    // Every screen change goes through this helper. It launches a coroutine that suspends on the
    // rendezvous channel until the UI collects; such pending sends are cancelled together with
    // viewModelScope.
    private fun navigate(destination: Destination) {
        viewModelScope.launch {
            _navigationFlow.send(NavigationEvent.Navigate(destination))
        }
    }

    // Copies the product item into detail args. pageNumber is a string and becomes null unless it
    // parses as an integer: "12" gives 12, but "12a" gives null. A missing validity yields null
    // for both start and end.
    private fun navigateToProductDetail(item: ProductItem) {
        navigate(
            ProductDetailDestination.create(
                ProductDetailArgs(
                    item.productId,
                    item.name,
                    item.quantity,
                    item.brand,
                    item.imageUrl,
                    item.description,
                    item.storeId,
                    item.isChecked,
                    item.unit,
                    item.isOnSale,
                    item.pageNumber.toIntOrNull(),
                    item.validity?.start,
                    item.validity?.end
                )
            )
        )
    }

    private fun navigateToCategory(item: CategoryArgs) {
        navigate(CategoryDestination.create(item))
    }

    private fun navigateToAllCategories() {
        navigate(AllCategoriesDestination)
    }

    private fun navigateToOffers() {
        navigate(OffersDestination)
    }

    // Sends a signal on its own channel rather than a Destination, leaving the choice of screen to
    // whoever collects getFavoriteStoresFlow.
    private fun navigateToFavoriteStores() {
        viewModelScope.launch {
            _favoriteStoresFlow.send(Unit)
        }
    }

    // Callers that have no offer or page rely on the -1 defaults. For example, a Flyer banner
    // passes only its flyerId, while an offer with a known flyer page passes all three values.
    private fun navigateToFlyerPage(flyerId: Int, offerId: Int = -1, page: Int = -1) {
        navigate(FlyerPageDestination.create(FlyerPageArgs(flyerId, offerId, page)))
    }

    // The defaults open the flyers content type with no header and no query. The feed-title and
    // banner handlers override only the arguments they have.
    private fun navigateToSearch(
        type: ContentType = ContentType.FLYERS,
        headerText: String = "",
        searchQuery: String = "",
    ) {
        navigateToSearchResults(SearchArgs(type, headerText, searchQuery))
    }

    private fun navigateToSearchResults(searchResults: SearchArgs) {
        navigate(SearchResultsDestination.create(searchResults))
    }

    private fun navigateToHome() {
        navigate(HomeDestination)
    }

    private fun navigateToOfferDetail(id: Int, isHotspotOffer: Boolean = false) {
        navigate(OfferDetailDestination.create(id, isHotspotOffer))
    }

    private fun navigateToSettings() {
        navigate(SettingsDestination())
    }

    private fun navigateToFlyers() {
        navigate(FlyersDestination)
    }

    // Items flagged as offers go to the offer item screen with ids and page only. All other items
    // carry their full product data to the product detail screen.
    private fun navigateToItem(item: ProductItem) {
        if (item.isOffer) navigateToOfferItem(item = item)
        else navigateToProductDetail(item = item)
    }

    private fun navigateToMyList() {
        navigate(MyListDestination)
    }

    private fun navigateToDeals() {
        navigate(DealsDestination)
    }

    private fun navigateToFlyer(store: Int, sourceType: ContentType = ContentType.FLYERS) {
        navigate(FlyerDestination.create(store, sourceType))
    }

    private fun navigateToPushSettings(isOnboarding: Boolean) {
        navigate(PushSettingsDestination.create(isOnboarding))
    }

    // The start page is recorded together with the stories navigation source, before navigation is
    // queued.
    private fun trackStoriesAndNavigate(startPage: Int) {
        AnalyticsTracker.setNavigationSource(NavigationSource.STORIES.value, startPage)
        navigate(StoriesDestination.create(startPage))
    }

    private fun navigateToPromotions() {
        navigate(PromotionsDestination())
    }

    private fun navigateToTopic(topic: TopicArgs) {
        navigate(TopicDestination.create(topic))
    }

    private fun navigateToOfferItem(item: ProductItem) {
        // The page number follows the same string-to-integer rule as the product detail path, so a
        // non-numeric page becomes null.
        val query = OfferItemArgs(item.offerId, item.storeId, item.isChecked, item.pageNumber.toIntOrNull())
        navigate(OfferItemDestination.create(query))
    }

    private fun navigateToPopularKeywords(isTrending: Boolean) {
        navigate(PopularKeywordsDestination.create(isTrending))
    }

    // Link clicks and URL clicks share the same blank check and formatting in openUrl.
    private fun openLink(url: String?) {
        openUrl(url)
    }

    private fun navigateToLocation(isOnboarding: Boolean, hasPermission: Boolean) {
        navigate(LocationDestination.create(isOnboarding, hasPermission))
    }

    private fun navigateToStoreDetail(item: FavoritesArgs) {
        navigate(StoreDetailDestination.create(item))
    }

    // Null, empty or whitespace-only URLs are dropped silently. Any other URL is formatted before
    // being queued for the UI.
    private fun openUrl(url: String?) {
        if (url == null || url.isBlank()) {
            return
        }
        val formattedUrl = UrlFormatter.format(url)
        viewModelScope.launch {
            _urlFlow.send(formattedUrl)
        }
    }

    // Only forwards the visibility change and the flyer to the impression manager.
    private fun onFlyerVisibilityChanged(isVisible: Boolean, flyer: FlyerImpression) {
        flyerImpressionManager.onVisibilityChanged(isVisible, flyer)
    }

    // The optional dismiss action runs first, for every item type, including the unrecognised ones
    // that are only logged.
    private fun handleItemClick(item: FeedItem, onDismiss: DismissAction?) {
        onDismiss?.invoke()
        when (item) {
            is FlyerFeedItem -> {
                // Click-out flyers are tracked with the back navigation source before openUrl is
                // called. The click is therefore tracked even when openUrl drops a blank
                // clickOutUrl.
                if (item.isClickOut) {
                    AnalyticsTracker.trackClick(
                        TrackingTag.CLICK_OUT_FLYER,
                        item.flyerId,
                        NavigationSource.BACK.value
                    )
                    openUrl(item.clickOutUrl)
                } else {
                    navigateToFlyerPage(item.flyerId)
                }
            }

            is StoreFeedItem -> navigateToFlyer(item.storeId)
            is Offer -> {
                // The flyer opens at the offer's page only when flyerId and flyerPage are both
                // present; if either is null, the offer detail screen opens instead.
                if (item.flyerId != null && item.flyerPage != null) {
                    navigateToFlyerPage(item.flyerId, item.id, item.flyerPage)
                } else {
                    navigateToOfferDetail(item.id)
                }
            }

            is Topic -> navigateToTopic(TopicArgs(item.id, item.name))
            is CategoryFeedItem -> navigateToCategory(CategoryArgs(item.id, item.name))
            else -> Logger.debug("-=- Feed item clicked: $item.")
        }
    }

    // The navigation source is built from the alias and title before matching, so it is recorded
    // even when no branch navigates.
    private fun handleFeedTitleClick(section: FeedSection) {
        AnalyticsTracker.setNavigationSource(AnalyticsTracker.buildFeedSource(section.alias, section.title))
        val alias = section.alias
        // Exact alias matches are tested in order before the prefix check. SPOTLIGHT and TRENDING
        // put the section query in the header. The three offer aliases use the query as the search
        // query on the offers content type. A null query falls back to an empty string.
        when {
            alias == FeedAlias.NEWEST.value -> navigateToSearch()
            alias == FeedAlias.ALL_CATEGORIES.value -> navigateToAllCategories()
            alias == FeedAlias.FAVORITE_STORES.value -> navigateToFavoriteStores()
            alias == FeedAlias.SPOTLIGHT.value -> navigateToSearch(headerText = section.query ?: "")
            alias == FeedAlias.TRENDING.value -> navigateToSearch(headerText = section.query ?: "")
            alias == FeedAlias.NEWEST_OFFERS.value ->
                navigateToSearch(ContentType.OFFERS, searchQuery = section.query ?: "")

            alias == FeedAlias.TRENDING_OFFERS.value ->
                navigateToSearch(ContentType.OFFERS, searchQuery = section.query ?: "")

            alias == FeedAlias.RECOMMENDED_OFFERS.value ->
                navigateToSearch(ContentType.OFFERS, searchQuery = section.query ?: "")

            // Only a FeaturedStoreSection carries a store id. A section with this alias but
            // another type returns without navigating.
            alias == FeedAlias.FEATURED_STORE.value -> {
                val featuredStore = section as? FeaturedStoreSection ?: return
                navigateToFlyer(featuredStore.storeId, ContentType.OFFERS)
            }

            alias == FeedAlias.POPULAR_PRODUCT_KEYWORDS.value -> navigateToPopularKeywords(false)
            // Worked example: the alias "theme-category: 42" loses its prefix to become " 42", is
            // trimmed to "42", and opens category 42 with the section title. "theme-category:x"
            // fails toIntOrNull, so the method returns silently.
            section.alias.startsWith("theme-category:") -> {
                val categoryId = section.alias.removePrefix("theme-category:").trim().toIntOrNull() ?: return
                navigateToCategory(CategoryArgs(categoryId, section.title))
            }

            else -> Logger.debug("-=- Feed title clicked with alias: ${section.alias}.")
        }
    }

    private fun trackHotspotClickAndNavigate(hotspot: Hotspot) {
        // A click-out needs both the flag and a non-blank URL. A click-out hotspot with a blank
        // URL falls through to the offer detail path, which opens with the hotspot flag set to
        // true.
        if (hotspot.isClickOut && !hotspot.url.isBlank()) {
            AnalyticsTracker.trackClick(TrackingTag.CLICK_OUT_HOTSPOT, hotspot.offerId, NavigationSource.BACK.value)
            openUrl(hotspot.url)
        } else {
            AnalyticsTracker.registerItemClick()
            navigateToOfferDetail(hotspot.offerId, true)
        }
    }

    // A missing targetId becomes 0 for every type that uses it. NO_LINK does nothing. WEBSITE
    // ignores the id and uses the URL. FLYER_PAGE leaves the offer id at its default and passes
    // the link's page.
    private fun handleLink(link: Link) {
        val targetId = link.targetId ?: 0
        when (link.type) {
            LinkType.NO_LINK -> Unit
            LinkType.STORE -> navigateToFlyer(targetId)
            LinkType.WEBSITE -> openUrl(link.url)
            LinkType.OFFER -> navigateToOfferDetail(targetId)
            LinkType.MY_LIST -> navigateToMyList()
            LinkType.CATEGORY -> navigateToCategory(CategoryArgs(targetId))
            LinkType.FLYER_PAGE -> navigateToFlyerPage(targetId, page = link.page)
            LinkType.TOPIC -> navigateToTopic(TopicArgs(targetId))
        }
    }

    // Every BannerTarget case ends in navigation. An Offer banner follows the same rule as feed
    // offers: it needs both flyerId and page to open the flyer page, and otherwise opens the offer
    // detail screen.
    private fun handleBannerClick(banner: BannerTarget) {
        when (banner) {
            is BannerTarget.FlyerPage -> navigateToFlyerPage(banner.flyerId, page = banner.page)
            is BannerTarget.Flyer -> navigateToFlyerPage(banner.flyerId)
            is BannerTarget.Offer -> {
                if (banner.flyerId != null && banner.page != null) {
                    navigateToFlyerPage(banner.flyerId, banner.offerId, banner.page)
                } else {
                    navigateToOfferDetail(banner.offerId)
                }
            }

            is BannerTarget.Offers -> navigateToSearch(ContentType.OFFERS)
        }
    }

    // Both extras must be non-null and non-blank, otherwise nothing is tracked. Open tracking runs
    // in a child coroutine alongside the click registration, and the two use cases take id and
    // type in opposite order.
    private fun trackNotificationClick(bundle: Bundle) {
        val notificationId = bundle.getString("notification_id")
        val notificationType = bundle.getString("notification_type")
        if (notificationId != null && !notificationId.isBlank() &&
            notificationType != null && !notificationType.isBlank()
        ) {
            viewModelScope.launch {
                launch {
                    trackNotificationOpenUseCase(notificationType, notificationId)
                }
                registerPushNotificationClickUseCase(notificationId, notificationType)
            }
        }
    }

    private fun handlePushNotificationExtras(bundle: Bundle, deferNavigation: Boolean) {
        // The push source is recorded before the bundle is read, so it is set even when the bundle
        // holds no link.
        AnalyticsTracker.setNavigationSource(NavigationSource.PUSH_NOTIFICATION.value)
        // From Android 13 (Tiramisu) the typed getSerializable overload is used. Older versions
        // use the untyped call followed by a nullable cast to Link.
        val link = if (BuildVersion.isTiramisuOrAbove()) {
            bundle.getSerializable("notification_link", Link::class.java)
        } else {
            bundle.getSerializable("notification_link") as Link?
        }
        if (link == null) {
            return
        }
        // When deferNavigation is set, the link is stored for consumePendingNotificationLink
        // instead of being handled now.
        if (!deferNavigation) {
            handleLink(link)
        } else {
            pendingNotificationLink = link
        }
    }

    private suspend fun updateNotificationSetting(enabled: Boolean) {
        // Writes only the notificationsEnabled field, through a copy of the current settings.
        appSettingsRepository.update { settings -> settings.copy(notificationsEnabled = enabled) }
    }

    // Search Actions
    private fun performSearch(type: SearchType) {
        // Paging is skipped while offline and when no results exist yet. Search types other than
        // the three paged ones are ignored.
        if (!connectionManager.isOnline()) {
            return
        }

        val results = _searchFlow.value.results ?: return

        val query = _searchFlow.value.query
        when (type) {
            SearchType.OFFERS_SEARCH -> searchOffers(results, query)
            SearchType.FLYERS_SEARCH -> searchFlyers(results, query)
            SearchType.PRODUCT_KEYWORDS_SEARCH -> searchProductKeywords(results, query)
            else -> Unit
        }
    }

    // The offset is the number of flyers already loaded, so each page is appended. With 20 flyers
    // loaded, the use case is asked from offset 20; a page of 10 gives 30 flyers and hasMoreFlyers
    // true, while an empty page sets it to false. Both updates start from the results captured at
    // call time.
    private fun searchFlyers(results: SearchResults, query: String) {
        val offset = results.flyers.size
        viewModelScope.launch {
            updateSearchState(results.copy(isLoadingMore = true))
            val flyers = getFlyersForSearchUseCase(query, offset)
            val hasMore = flyers.isNotEmpty()
            updateSearchState(
                results.copy(flyers = results.flyers + flyers, hasMoreFlyers = hasMore, isLoadingMore = false)
            )
        }
    }

    // Pages offers by the same rule as flyers, using the current offers count as the offset and an
    // empty page to set hasMoreOffers false.
    private fun searchOffers(results: SearchResults, query: String) {
        val offset = results.offers.size
        viewModelScope.launch {
            updateSearchState(results.copy(isLoadingMore = true))
            val offers = getOffersForSearchUseCase(query, offset)
            val hasMore = offers.isNotEmpty()
            updateSearchState(
                results.copy(offers = results.offers + offers, hasMoreOffers = hasMore, isLoadingMore = false)
            )
        }
    }

    // Pages topics by the same rule, using the topics count as the offset and hasMoreTopics as the
    // end flag.
    private fun searchProductKeywords(results: SearchResults, query: String) {
        val offset = results.topics.size
        viewModelScope.launch {
            updateSearchState(results.copy(isLoadingMore = true))
            val topics = getTopicsForSearchUseCase(query, offset)
            val hasMore = topics.isNotEmpty()
            updateSearchState(
                results.copy(topics = results.topics + topics, hasMoreTopics = hasMore, isLoadingMore = false)
            )
        }
    }

    private fun saveRecentSearch() {
        // Blank queries are not stored. The query is read inside the coroutine, so it reflects the
        // state at the moment the coroutine runs.
        viewModelScope.launch {
            val query = _searchFlow.value.query
            if (query.isBlank()) {
                return@launch
            }
            storeRecentSearchUseCase(query)
        }
    }

    private fun setSearchFocused() {
        // Opening search starts from a clean state: the query and results are cleared and the
        // search is marked active.
        _searchFlow.update { currentState ->
            currentState.copy(query = "", isActive = true, results = null)
        }
    }

    private fun updateFlyerCounts(index: Int, offset: Int, tab: SearchTab) {
        // Only the fields of the given tab change. Example: tab FLYERS with index 5 and offset 120
        // sets flyersScrollIndex to 5 and flyersScrollOffset to 120, and keeps the offers and
        // topics positions. When there are no results, the state stays null.
        _searchFlow.update { currentState ->
            val results = currentState.results
            currentState.copy(
                results = if (results != null) {
                    results.copy(
                        offersScrollIndex = if (tab == SearchTab.OFFERS) index else currentState.results.offersScrollIndex,
                        flyersScrollIndex = if (tab == SearchTab.FLYERS) index else currentState.results.flyersScrollIndex,
                        topicsScrollIndex = if (tab == SearchTab.TOPICS) index else currentState.results.topicsScrollIndex,
                        offersScrollOffset = if (tab == SearchTab.OFFERS) offset else currentState.results.offersScrollOffset,
                        flyersScrollOffset = if (tab == SearchTab.FLYERS) offset else currentState.results.flyersScrollOffset,
                        topicsScrollOffset = if (tab == SearchTab.TOPICS) offset else currentState.results.topicsScrollOffset
                    )
                } else {
                    null
                }
            )
        }
    }

    private fun changeSearchTab(
        tab: SearchTab,
        scrollIndex: Int,
        scrollOffset: Int,
        previousTab: SearchTab,
        trackingTag: TrackingTag,
    ) {
        // Reselecting the current tab returns early, so neither the state nor tracking changes.
        if (tab == previousTab) {
            return
        }
        // Remember the scroll position of the tab that is being left
        _searchFlow.update { currentState ->
            val results = currentState.results
            // The position passed in belongs to previousTab, and selectedTab switches in the same
            // copy. When there are no results nothing is stored, but the tab click is still
            // tracked below.
            currentState.copy(
                results = if (results != null) {
                    results.copy(
                        selectedTab = tab,
                        offersScrollIndex = if (previousTab == SearchTab.OFFERS) scrollIndex else currentState.results.offersScrollIndex,
                        flyersScrollIndex = if (previousTab == SearchTab.FLYERS) scrollIndex else currentState.results.flyersScrollIndex,
                        topicsScrollIndex = if (previousTab == SearchTab.TOPICS) scrollIndex else currentState.results.topicsScrollIndex,
                        offersScrollOffset = if (previousTab == SearchTab.OFFERS) scrollOffset else currentState.results.offersScrollOffset,
                        flyersScrollOffset = if (previousTab == SearchTab.FLYERS) scrollOffset else currentState.results.flyersScrollOffset,
                        topicsScrollOffset = if (previousTab == SearchTab.TOPICS) scrollOffset else currentState.results.topicsScrollOffset
                    )
                } else {
                    null
                }
            )
        }
        trackTabClick(tab, trackingTag)
    }

    private fun trackTabClick(tab: SearchTab, trackingTag: TrackingTag) {
        // The when is exhaustive over the three tabs, so adding a SearchTab value requires a
        // matching ClickTarget here.
        val clickTarget = when (tab) {
            SearchTab.OFFERS -> ClickTarget.TAB_OFFERS
            SearchTab.FLYERS -> ClickTarget.TAB_FLYERS
            SearchTab.TOPICS -> ClickTarget.TAB_TOPICS
        }
        viewModelScope.launch {
            trackButtonClickUseCase(clickTarget.value, trackingTag.value, ButtonLocation.SEARCH_TABS)
        }
    }

    private fun setSearchActive(active: Boolean) {
        _searchFlow.update { currentState ->
            currentState.copy(isActive = active)
        }
    }

    private fun setSearchQuery(query: String, trackingTag: TrackingTag) {
        // Every query change starts a search at once with no delay. Rapid typing therefore depends
        // on startSearch cancelling the previous job.
        _searchFlow.update { currentState ->
            currentState.copy(query = query)
        }
        startSearch(query, trackingTag)
    }

    private fun startSearch(query: String, trackingTag: TrackingTag) {
        // Loading is switched on before the old job is cancelled. A cancelled job never reaches
        // its stopSearchLoading, so the flag stays true until the newest job finishes. The
        // impression is tracked only after the results and the loading flag are written.
        startSearchLoading()
        searchJob?.cancel()
        searchJob = null
        searchJob = viewModelScope.launch {
            val results = getGeneralSearchResultUseCase(query)
            updateSearchState(results)
            stopSearchLoading()
            trackSearchImpressionUseCase(query, trackingTag)
        }
    }

    private fun clearSearchQuery() {
        // Unlike setSearchFocused, clearing leaves isActive unchanged.
        _searchFlow.update { currentState ->
            currentState.copy(query = "", results = null)
        }
    }

    private fun startSearchLoading() {
        _searchFlow.update { currentState ->
            currentState.copy(isLoading = true)
        }
    }

    private fun stopSearchLoading() {
        _searchFlow.update { currentState ->
            currentState.copy(isLoading = false)
        }
    }

    private fun updateSearchState(results: SearchResults?) {
        // Replaces the whole results object, including with null. The paging methods pass full
        // SearchResults copies, not partial changes.
        _searchFlow.update { currentState ->
            currentState.copy(results = results)
        }
    }

    private fun startLoading() {
        // Used only around the favorite put and delete calls, separately from the search loading
        // flag.
        _loadingFlow.update { currentState ->
            currentState.copy(isLoading = true)
        }
    }

    private fun stopLoading() {
        _loadingFlow.update { currentState ->
            currentState.copy(isLoading = false)
        }
    }

    // Favorites
    private fun handleFavoriteStoreClick(
        storeId: Int,
        storeName: String,
        addToFavorites: Boolean,
        page: String,
        buttonLocation: ButtonLocation,
        showFeedback: Boolean,
    ) {
        // The prompt check comes first. When the prompt is due, the user is sent to the store
        // detail screen with this single store, and the favorite is not changed.
        viewModelScope.launch {
            if (isPromptDue()) {
                AnalyticsTracker.setNavigationSource(NavigationSource.FAVORITE_STORE.value)
                navigateToStoreDetail(FavoritesArgs(storeIds = listOf(storeId)))
                return@launch
            }
            if (addToFavorites) {
                addFavoriteStoreAndTrack(page, buttonLocation, storeId, storeName, showFeedback)
            } else {
                removeFavoriteStore(page, buttonLocation, storeId, storeName)
            }
        }
    }

    private fun handleFavoriteKeywordClick(
        topicId: Int,
        topicName: String,
        addToFavorites: Boolean,
        showFeedback: Boolean,
        page: String,
        buttonLocation: ButtonLocation,
    ) {
        // Follows the same rule for topics. The topic id goes to the same store detail
        // destination, as a one-item topicIds list.
        viewModelScope.launch {
            if (isPromptDue()) {
                AnalyticsTracker.setNavigationSource(NavigationSource.FAVORITE_KEYWORD.value)
                navigateToStoreDetail(FavoritesArgs(topicIds = listOf(topicId)))
                return@launch
            }
            if (addToFavorites) {
                addFavoriteTopicAndTrack(page, buttonLocation, topicId, topicName, showFeedback)
            } else {
                removeFavoriteTopic(page, buttonLocation, topicId, topicName)
            }
        }
    }

    private suspend fun removeFavoriteStore(
        page: String,
        buttonLocation: ButtonLocation,
        storeId: Int,
        storeName: String,
    ) {
        // Offline removals return with no snackbar. Loading is on only for the delete call. On
        // success, the click is tracked and a removed snackbar offers an action that re-adds the
        // store through restoreFavoriteStore.
        if (connectionManager.isOffline()) {
            return
        }
        startLoading()
        val success = deleteFavoriteStoresUseCase(intArrayOf(storeId))
        stopLoading()
        if (!success) {
            SnackbarManager.showError()
            return
        }
        trackFavoriteClick(ClickTarget.REMOVE_FAVORITE, page, buttonLocation, storeId, "store")
        SnackbarManager.showRemoved(storeName) { restoreFavoriteStore(storeId, buttonLocation, page) }
    }

    private suspend fun removeFavoriteTopic(
        page: String,
        buttonLocation: ButtonLocation,
        topicId: Int,
        topicName: String,
    ) {
        // Mirrors the store removal: offline returns silently, failure shows an error, and success
        // tracks the click and offers re-adding through restoreFavoriteTopic.
        if (connectionManager.isOffline()) {
            return
        }
        startLoading()
        val success = deleteFavoriteTopicsUseCase(intArrayOf(topicId))
        stopLoading()
        if (!success) {
            SnackbarManager.showError()
            return
        }
        trackFavoriteClick(ClickTarget.REMOVE_FAVORITE, page, buttonLocation, topicId, "topic")
        SnackbarManager.showRemoved(topicName) { restoreFavoriteTopic(topicId, buttonLocation, page) }
    }

    private fun restoreFavoriteStore(storeId: Int, buttonLocation: ButtonLocation, page: String) {
        // restoreFavoriteStore is a plain function, so it launches its own coroutine for the
        // suspending add. It passes no store name and leaves feedback on.
        viewModelScope.launch {
            addFavoriteStoreAndTrack(page, buttonLocation, storeId)
        }
    }

    private fun restoreFavoriteTopic(topicId: Int, buttonLocation: ButtonLocation, page: String) {
        viewModelScope.launch {
            addFavoriteTopicAndTrack(page, buttonLocation, topicId)
        }
    }

    private suspend fun addFavoriteStoreAndTrack(
        page: String,
        buttonLocation: ButtonLocation,
        storeId: Int,
        storeName: String = "",
        showFeedback: Boolean = true,
    ) {
        // With showFeedback false, the function returns right after the put call, so neither the
        // error snackbar nor tracking happens. With it true, failure shows an error, and success
        // tracks the click and shows an added snackbar whose action opens the store's flyer.
        if (connectionManager.isOffline()) {
            return
        }
        startLoading()
        val success = putFavoriteStoresUseCase(intArrayOf(storeId))
        stopLoading()
        if (!showFeedback) {
            return
        }
        if (!success) {
            SnackbarManager.showError()
            return
        }
        trackFavoriteClick(ClickTarget.ADD_FAVORITE, page, buttonLocation, storeId, "store")
        SnackbarManager.showAdded(storeName) { navigateToFlyer(storeId) }
    }

    private suspend fun addFavoriteTopicAndTrack(
        page: String,
        buttonLocation: ButtonLocation,
        topicId: Int,
        topicName: String = "",
        showFeedback: Boolean = true,
    ) {
        // Unlike the store version, a successful add is tracked even when showFeedback is false.
        // The feedback flag only controls the snackbar, and the added snackbar's action opens the
        // topic screen.
        if (connectionManager.isOffline()) {
            return
        }
        startLoading()
        val success = putFavoriteTopicsUseCase(intArrayOf(topicId))
        stopLoading()
        if (success) {
            trackFavoriteClick(ClickTarget.ADD_FAVORITE, page, buttonLocation, topicId, "topic")
        }
        if (!showFeedback) {
            return
        }
        if (success) {
            SnackbarManager.showAdded(topicName) { navigateToTopic(TopicArgs(topicId, topicName)) }
        } else {
            SnackbarManager.showError()
        }
    }

    private suspend fun trackFavoriteClick(
        clickTarget: ClickTarget,
        page: String,
        buttonLocation: ButtonLocation,
        objectId: Int,
        objectType: String,
    ) {
        // objectId is sent as a string, and the callers here pass "store" or "topic" as
        // objectType.
        trackButtonClickUseCase(
            clickTarget.value,
            page,
            buttonLocation,
            objectId = objectId.toString(),
            objectType = objectType
        )
    }

    // Returns true when the prompt was never completed and was last shown more than 30 days ago
    private suspend fun isPromptDue(): Boolean {
        // Worked example: with the prompt last shown at day 0, nextPromptAt is day 30. At day 31
        // the check returns true. At exactly day 30, isAfter is false.
        val settings = appSettingsRepository.getSettings()
        if (settings.isPromptCompleted) {
            return false
        }
        val nextPromptAt = settings.lastPromptShownAt.plus(30L, ChronoUnit.DAYS)
        return Instant.now().isAfter(nextPromptAt)
    }

    private suspend fun showPromptIfDue() {
        if (!isPromptDue()) {
            return
        }
        // The deals screen is queued before the timestamp is written. navigate only launches a
        // coroutine, so the write does not wait for the UI. Storing the current instant pushes the
        // next prompt back by 30 days.
        navigateToDeals()
        appSettingsRepository.update { settings -> settings.copy(lastPromptShownAt = Instant.now()) }
    }

    // Shopping list
    private fun addToShoppingList(
        item: ShoppingListItem,
        page: String,
        buttonLocation: ButtonLocation,
    ) {
        viewModelScope.launch {
            // The item is added with quantity 1, and the prompt check runs only after the add
            // returns.
            addItemToShoppingListUseCase.addItem(item, 1, page, buttonLocation)
            showPromptIfDue()
        }
    }

    private fun addOfferToList(
        offer: Offer,
        page: String,
        buttonLocation: ButtonLocation,
    ) {
        viewModelScope.launch {
            // The offer's list-state refresh starts in its own coroutine, so it runs concurrently
            // with the add rather than after it.
            handleStoreJob(offer)
            addItemToShoppingListUseCase.addOffer(offer, 1, page, buttonLocation)
            showPromptIfDue()
        }
    }

    private fun addTopicToList(
        topic: Topic,
        page: String,
        buttonLocation: ButtonLocation,
    ) {
        viewModelScope.launch {
            // The topic's refresh likewise runs beside the add, and the topic is added by name
            // with quantity 1.
            handleTopicJob(topic)
            addItemToShoppingListUseCase.addTopic(topic.name, 1, page, buttonLocation)
            showPromptIfDue()
        }
    }

    private fun removeItemFromList(item: ShoppingListItem) {
        viewModelScope.launch {
            // Items are removed by id with quantity 1, offers by id and topics by name.
            shoppingListRepository.removeItem(item.id, 1)
        }
    }

    private fun removeOfferFromList(offer: Offer) {
        viewModelScope.launch {
            shoppingListRepository.removeOffer(offer.id)
        }
    }

    private fun removeTopicFromList(topic: Topic) {
        viewModelScope.launch {
            shoppingListRepository.removeTopic(topic.name)
        }
    }

    // Only one running job per offer: a new one cancels the previous
    private fun handleStoreJob(offer: Offer) {
        // Example: two OfferChanged events for offer 7 in quick succession cancel the first
        // refresh, leaving one job stored under id 7.
        val job = _storeJobs[offer.id]
        job?.cancel()
        _storeJobs[offer.id] = viewModelScope.launch {
            offer.refreshShoppingListState()
        }
    }

    // Only one running job per topic: a new one cancels the previous
    private fun handleTopicJob(topic: Topic) {
        // Keyed by name, so two Topic objects with the same name share a single slot and cancel
        // each other's refresh.
        val job = _topicJobs[topic.name]
        job?.cancel()
        _topicJobs[topic.name] = viewModelScope.launch {
            topic.refreshShoppingListState()
        }
    }
}
