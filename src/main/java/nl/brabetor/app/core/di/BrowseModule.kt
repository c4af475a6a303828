/*
 * Holds the objects of the flyer, offer, story, favourite and shopping-list screens and connects
 * them to navigation. Shared repositories and use cases are lazy properties built on first use,
 * while many per-screen use cases are constructed anew for each ViewModel in createViewModel.
 * registerDestinations maps each route to its screen and gets the ViewModel through vm, whose
 * factory calls back into createViewModel. Most screens also receive the module itself, which
 * offers helpers such as newestFlyerOf, topicName and storeOffers.
 */
package nl.brabetor.app.core.di

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import nl.brabetor.app.feature.favorite.presentation.FavoritesScreen
import nl.brabetor.app.feature.favorite.presentation.viewmodel.FavoritesScreenViewModel
import nl.brabetor.app.feature.flyer.data.network.model.response.FlyerFeedItemDto
import nl.brabetor.app.feature.flyer.presentation.FlyerScreen
import nl.brabetor.app.feature.flyer.presentation.StoreFlyerScreen
import nl.brabetor.app.feature.flyer.presentation.viewmodel.FlyerScreenViewModel
import nl.brabetor.app.feature.offer.presentation.OfferScreen
import nl.brabetor.app.feature.offer.presentation.viewmodel.OfferScreenViewModel
import nl.brabetor.app.feature.shopping_list.presentation.OfferShoppingItemScreen
import nl.brabetor.app.feature.shopping_list.presentation.ShoppingListScreen
import nl.brabetor.app.feature.shopping_list.presentation.TopicScreen
import nl.brabetor.app.feature.shopping_list.presentation.TopicShoppingItemScreen
import nl.brabetor.app.feature.shopping_list.presentation.viewmodel.OfferShoppingItemScreenViewModel
import nl.brabetor.app.feature.shopping_list.presentation.viewmodel.TopicShoppingItemScreenViewModel
import nl.brabetor.app.feature.story.presentation.StoriesScreen
import nl.brabetor.app.feature.story.presentation.viewmodel.StoriesScreenViewModel
import unnamed.*

/** Objects, ViewModels and screens of flyer viewer, offer detail, stories, favourites, shopping list. */
class BrowseModule(private val container: AppContainer) {
    // A getter, not a stored value, so it reads the container's lazy api on each access and does
    // not build it when the module is constructed.
    private val api get() = container.api
    // One private preferences file named "browse" is shared by the flyer, offer and story
    // repositories.
    private val prefs by lazy { container.app.getSharedPreferences("browse", Context.MODE_PRIVATE) }

    // This instance is also the favourites source for the catalog module and the sync tasks, so
    // all of them act on the same repository.
    val favoriteRepository by lazy { FavoriteRepository(api) }
    val flyerRepository by lazy { FlyerRepository(prefs) }
    val offerRepository by lazy { OfferRepository(prefs) }
    val storyRepository by lazy { StoryRepository(api, prefs) }
    val getOfferUseCase by lazy { GetOfferUseCase(api) }
    // The lambda reads getOfferUseCase only when the repository first resolves an offer, so that
    // use case is built on demand.
    val shoppingListRepository by lazy { ShoppingListRepository(container.database, api, container.connectionManager) { getOfferUseCase(it) } }
    val addItemToShoppingListUseCase by lazy { AddItemToShoppingListUseCase(shoppingListRepository, container.trackButtonClickUseCase) }
    val getOffersForStoreUseCase by lazy { GetOffersForStoreUseCase(api) }
    val getOffersForTopicUseCase by lazy { GetOffersForTopicUseCase(api) }
    val getOffersForSearchUseCase by lazy { GetOffersForSearchUseCase(api) }
    val getPopularTopicsUseCase by lazy { GetPopularTopicsUseCase(api) }
    val getRelatedOffersUseCase by lazy { GetRelatedOffersUseCase(api) }
    val getRelatedOffersFeedUseCase by lazy { GetRelatedOffersFeedUseCase(api) }
    val getRelatedTopicsFeedUseCase by lazy { GetRelatedTopicsFeedUseCase(api) }
    val trackPixelUseCase by lazy { TrackPixelUseCase(api) }

    // Asks the connection manager on each call; nothing is cached here.
    fun isOnline() = container.connectionManager.isConnected()

    /** The store's newest flyer; null when it has none or the backend cannot be reached. */
    suspend fun newestFlyerOf(storeId: Int): Int? =
        runCatching { api.getFlyers(storeId = storeId, pageSize = 1).feedItems.filterIsInstance<FlyerFeedItemDto>().firstOrNull()?.id }.getOrNull()

    /** A topic's name by its id (a link of type TOPIC carries the id alone); blank when unknown. */
    suspend fun topicName(topicId: Int) = runCatching { api.getTopic(topicId).toTopicItem().name }.getOrDefault("")

    // A new feed use case is built on every call. There is no runCatching here, so any exception
    // it throws reaches the caller, unlike in newestFlyerOf and topicName.
    suspend fun storeOffers(storeId: Int) = GetOffersForStoreFeedUseCase(api)(storeId)

    // Returns null for classes this module does not build, so AppContainer can try the next
    // module. handle is not used by any branch. Inside with(container), names such as app,
    // connectionManager and appSettingsRepository resolve to the container.
    fun createViewModel(modelClass: Class<*>, handle: SavedStateHandle): ViewModel? = with(container) {
        when (modelClass) {
            // Arguments follow the ViewModel's constructor order. Each creation gets fresh flyer,
            // next-flyer and related-flyer use cases, plus the notification permission helper from
            // the main module.
            FlyerScreenViewModel::class.java -> FlyerScreenViewModel(
                app, GetFlyerUseCase(api, favoriteRepository), connectionManager, shoppingListRepository, GetOfferCountForStoreUseCase(api),
                GetRelatedFlyersForStoreFeedUseCase(api), GetRelatedFlyersForStoreUseCase(api), GetNextFlyerIdUseCase(api),
                container.main.notificationPermissionHelper, CheckForNextFlyerResetUseCase(flyerRepository, appSettingsRepository), favoriteRepository,
                flyerRepository, appSettingsRepository, trackButtonClickUseCase, trackPageViewUseCase, TrackFlyerPagePageViewUseCase(api), trackPixelUseCase,
            )
            // Two store-offer use cases are passed: a feed variant built fresh here and the shared
            // list variant.
            OfferScreenViewModel::class.java -> OfferScreenViewModel(
                app, getOfferUseCase, getRelatedTopicsFeedUseCase, getRelatedOffersFeedUseCase, getRelatedOffersUseCase,
                GetOffersForStoreFeedUseCase(api), getOffersForStoreUseCase, shoppingListRepository, connectionManager, offerRepository,
                favoriteRepository, trackButtonClickUseCase, trackPageViewUseCase,
            )
            // Stories get the impression and pixel tracking use cases in addition to page views
            // and button clicks.
            StoriesScreenViewModel::class.java -> StoriesScreenViewModel(
                app, connectionManager, storyRepository, favoriteRepository, appSettingsRepository, trackButtonClickUseCase,
                trackPageViewUseCase, trackImpressionUseCase, trackPixelUseCase,
            )
            // The favourites ViewModel receives several freshly built use cases, together with the
            // shared repositories; the flyer and offer repositories here read the browse
            // preferences file.
            FavoritesScreenViewModel::class.java -> FavoritesScreenViewModel(
                connectionManager, GetFavoriteStoresUseCase(api, favoriteRepository, getOffersForStoreUseCase, flyerRepository, offerRepository),
                GetFavoriteTopicsUseCase(api), GetFavoriteStoreSuggestionsUseCase(api), GetPopularTopicsFeedUseCase(api), getPopularTopicsUseCase,
                getOffersForStoreUseCase, getOffersForTopicUseCase, shoppingListRepository, appSettingsRepository, offerRepository,
                favoriteRepository, flyerRepository, trackPageViewUseCase, RefreshAllOffersUseCase(offerRepository),
            )
            // The topic item screen gets separate feed and list use cases both for a topic's
            // offers and for search results.
            TopicShoppingItemScreenViewModel::class.java -> TopicShoppingItemScreenViewModel(
                shoppingListRepository, GetTopicFromSearchUseCase(api), GetOffersForTopicFeedUseCase(api), getOffersForTopicUseCase,
                GetOffersForSearchFeedUseCase(api), getOffersForSearchUseCase, connectionManager, offerRepository, trackPageViewUseCase,
            )
            // Its arguments match those of the offer screen, minus the application, the
            // store-offer use cases and the tracking of page views for stores.
            OfferShoppingItemScreenViewModel::class.java -> OfferShoppingItemScreenViewModel(
                getOfferUseCase, getRelatedTopicsFeedUseCase, getRelatedOffersFeedUseCase, getRelatedOffersUseCase, shoppingListRepository,
                connectionManager, offerRepository, favoriteRepository, trackButtonClickUseCase, trackPageViewUseCase,
            )
            else -> null
        }
    }

    // The factory routes to createViewModel, and the Compose viewModel call keeps one instance per
    // back-stack entry across recompositions. createSavedStateHandle is called inside the
    // initializer, where the entry's creation extras are available.
    @Composable
    private inline fun <reified VM : ViewModel> vm(): VM =
        viewModel(factory = viewModelFactory { initializer { createViewModel(VM::class.java, createSavedStateHandle()) as VM } })

    // Each route is registered with its argument list, and argsFrom reads the typed arguments back
    // from the entry's bundle.
    fun registerDestinations(builder: NavGraphBuilder, navController: NavHostController) = with(builder) {
        composable(FlyerPageDestination.route, FlyerPageDestination.arguments) {
            FlyerScreen(vm(), FlyerPageDestination.argsFrom(it.arguments), this@BrowseModule, navController)
        }
        composable(FlyerDestination.route, FlyerDestination.arguments) {
            StoreFlyerScreen(vm(), FlyerDestination.argsFrom(it.arguments), this@BrowseModule, navController)
        }
        // The singular offer route passes its own hotspot flag to OfferScreen.
        composable(OfferDetailDestination.route, OfferDetailDestination.arguments) {
            val args = OfferDetailDestination.argsFrom(it.arguments)
            OfferScreen(vm(), args.offerId, args.isHotspot, this@BrowseModule, navController)
        }
        // The plural offer route passes only currentOfferId and always shows the offer as not a
        // hotspot.
        composable(OfferDetailsDestination.route, OfferDetailsDestination.arguments) {
            OfferScreen(vm(), OfferDetailsDestination.argsFrom(it.arguments).currentOfferId, false, this@BrowseModule, navController)
        }
        // StoriesScreen receives navController but not the module.
        composable(StoriesDestination.route, StoriesDestination.arguments) {
            StoriesScreen(vm(), StoriesDestination.argsFrom(it.arguments), navController)
        }
        // The favourites screen receives the module but no navController.
        composable(FavoritesDestination.route) { FavoritesScreen(vm(), this@BrowseModule) }
        // ShoppingListScreen gets no ViewModel here; it works from the module and navController
        // alone.
        composable(ShoppingListDestination.route) { ShoppingListScreen(this@BrowseModule, navController) }
        composable(ProductDetailDestination.route, ProductDetailDestination.arguments) {
            // TopicShoppingItemScreen, like the stories screen, is not given the module.
            TopicShoppingItemScreen(vm(), ProductDetailDestination.argsFrom(it.arguments), navController)
        }
        composable(OfferItemDestination.route, OfferItemDestination.arguments) {
            OfferShoppingItemScreen(vm(), OfferItemDestination.argsFrom(it.arguments), this@BrowseModule, navController)
        }
        composable(TopicDestination.route, TopicDestination.arguments) { TopicScreen(vm(), TopicDestination.argsFrom(it.arguments), this@BrowseModule, navController) }
    }
}
