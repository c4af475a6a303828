/*
 * Wires the sign-in, profile, store, topic, category and flyer/offer list screens. Most shared use
 * cases are lazy and draw on one CatalogRepository. That repository gets the API plus callbacks
 * for the device position, the current favourites, the favourite changes and whether a flyer was
 * viewed. createViewModel builds this module's ViewModels and returns null for others; vm obtains
 * them through containerViewModelFactory. registerDestinations maps routes to screens and reshapes
 * navigation arguments where a screen expects another type.
 */
package nl.brabetor.app.core.di

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.runtime.Composable
import androidx.core.content.ContextCompat
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import kotlinx.coroutines.flow.first
import nl.brabetor.app.core.data.catalog.CatalogRepository
import nl.brabetor.app.core.presentation.GenericFlyersAndOffersScreen
import nl.brabetor.app.core.presentation.OfferZoomScreen
import nl.brabetor.app.core.presentation.containerViewModelFactory
import nl.brabetor.app.core.presentation.viewmodel.GenericFlyersAndOffersScreenViewModel
import nl.brabetor.app.core.presentation.viewmodel.OfferZoomScreenViewModel
import nl.brabetor.app.feature.auth.presentation.ForgotPasswordScreen
import nl.brabetor.app.feature.auth.presentation.LoginScreen
import nl.brabetor.app.feature.auth.presentation.RegisterScreen
import nl.brabetor.app.feature.auth.presentation.RegisterSuccessScreen
import nl.brabetor.app.feature.auth.presentation.ResetEmailSentScreen
import nl.brabetor.app.feature.auth.presentation.WelcomeScreen
import nl.brabetor.app.feature.auth.presentation.viewmodel.ForgotPasswordViewModel
import nl.brabetor.app.feature.auth.presentation.viewmodel.LoginScreenViewModel
import nl.brabetor.app.feature.auth.presentation.viewmodel.RegisterViewModel
import nl.brabetor.app.feature.auth.presentation.viewmodel.WelcomeScreenViewModel
import nl.brabetor.app.feature.category.presentation.CategoryOverviewScreen
import nl.brabetor.app.feature.category.presentation.CategoryScreen
import nl.brabetor.app.feature.category.presentation.viewmodel.CategoryOverviewScreenViewModel
import nl.brabetor.app.feature.category.presentation.viewmodel.CategoryScreenViewModel
import nl.brabetor.app.feature.store.presentation.StoreScreen
import nl.brabetor.app.feature.store.presentation.StoresOverviewScreen
import nl.brabetor.app.feature.store.presentation.viewmodel.StoreLocationsScreenViewModel
import nl.brabetor.app.feature.store.presentation.viewmodel.StoresOverviewScreenViewModel
import nl.brabetor.app.feature.topic.presentation.TopicsOverviewScreen
import nl.brabetor.app.feature.topic.presentation.viewmodel.TopicsOverviewScreenViewModel
import nl.brabetor.app.feature.user.presentation.UserProfileScreen
import nl.brabetor.app.feature.user.presentation.viewmodel.UserProfileScreenViewModel
import unnamed.AllCategoriesDestination
import unnamed.CategoryDestination
import unnamed.CategoryScreenArgs
import unnamed.DealsDestination
import unnamed.DeleteAndSyncShoppingListUseCase
import unnamed.DeleteFavoriteStoresUseCase
import unnamed.DeleteFavoriteTopicsUseCase
import unnamed.FlyersDestination
import unnamed.ForgotPasswordDestination
import unnamed.GetCategoriesWithFlyersUseCase
import unnamed.GetCategoryUseCase
import unnamed.GetFlyersFeedUseCase
import unnamed.GetFlyersUseCase
import unnamed.GetOffersFeedUseCase
import unnamed.GetOffersUseCase
import unnamed.GetPopularStoresFeedUseCase
import unnamed.GetPopularStoresUseCase
import unnamed.GetPopularWeeklyTopicsFeedUseCase
import unnamed.GetPopularWeeklyTopicsUseCase
import unnamed.GetStoreFeedForSearchUseCase
import unnamed.GetStoreLocationsFeedUseCase
import unnamed.GetStoreLocationsUseCase
import unnamed.GetStoresForSearchUseCase
import unnamed.GetTopicFeedForSearchUseCase
import unnamed.GetTopicsForSearchUseCase
import unnamed.GetUserProfileUseCase
import unnamed.HandleLoginUseCase
import unnamed.LoginDestination
import unnamed.LoginUseCase
import unnamed.LoginWithFacebookUseCase
import unnamed.LoginWithGoogleUseCase
import unnamed.LogoutUserUseCase
import unnamed.NavArgs
import unnamed.OfferZoomDestination
import unnamed.OffersDestination
import unnamed.PopularKeywordsDestination
import unnamed.ProfileDestination
import unnamed.PromotionsDestination
import unnamed.PutFavoriteStoresUseCase
import unnamed.PutFavoriteTopicsUseCase
import unnamed.PutUserProfileUseCase
import unnamed.RegisterDestination
import unnamed.RegisterSuccessDestination
import unnamed.RegisterUserUseCase
import unnamed.ResetEmailSentDestination
import unnamed.ResetPasswordUseCase
import unnamed.SaveCredentialsUseCase
import unnamed.StoreDestination
import unnamed.StoreDetailDestination
import unnamed.StoresDestination
import unnamed.WelcomeDestination
import unnamed.WelcomeScreenNavArgs

/** Objects, ViewModels and screens of sign-in, profile, stores, topics, categories, flyer and offer lists, offer zoom. */
class CatalogModule(private val container: AppContainer) {
    /**
     * These getters read through to the container on each access; favorites reaches into the
     * browse module and builds it on first use.
     */
    private val app get() = container.app
    private val api get() = container.api
    private val favorites get() = container.browse.favoriteRepository

    /**
     * The bound reference to isViewed evaluates browse.flyerRepository when catalogRepository is
     * first built, whereas the favourites lambdas read favorites on each call.
     */
    val catalogRepository by lazy {
        // first() takes one value from each flow per call, so the repository sees the favourites
        // as they are when it asks, with no ongoing collection.
        CatalogRepository(api, ::devicePosition, { favorites.favorites().first() }, { favorites.favoriteChanges().first() }, container.browse.flyerRepository::isViewed)
    }
    /**
     * The sign-in and registration use cases take the container's Gson, which has the feed item
     * deserializer registered.
     */
    val loginUseCase by lazy { LoginUseCase(api, container.gson) }
    val registerUserUseCase by lazy { RegisterUserUseCase(api, container.gson) }
    val loginWithFacebookUseCase by lazy { LoginWithFacebookUseCase(api, container.gson) }
    val loginWithGoogleUseCase by lazy { LoginWithGoogleUseCase(api, container.gson) }
    val resetPasswordUseCase by lazy { ResetPasswordUseCase(api) }
    /**
     * favorites is the browse module's repository, so sign-in, logout and the favourite put and
     * delete use cases act on the same instance the browse screens use.
     */
    val handleLoginUseCase by lazy { HandleLoginUseCase(container.userSettingsRepository, container.appSettingsRepository, favorites) }
    val getUserProfileUseCase by lazy { GetUserProfileUseCase(api, container.userSettingsRepository) }
    val putUserProfileUseCase by lazy { PutUserProfileUseCase(api, container.userSettingsRepository) }
    val logoutUserUseCase by lazy { LogoutUserUseCase(api, container.userSettingsRepository, container.appSettingsRepository, favorites) }
    val putFavoriteStoresUseCase by lazy { PutFavoriteStoresUseCase(favorites) }
    val putFavoriteTopicsUseCase by lazy { PutFavoriteTopicsUseCase(favorites) }
    val deleteFavoriteStoresUseCase by lazy { DeleteFavoriteStoresUseCase(favorites) }
    val deleteFavoriteTopicsUseCase by lazy { DeleteFavoriteTopicsUseCase(favorites) }
    val saveCredentialsUseCase by lazy { SaveCredentialsUseCase() }
    /**
     * Shopping-list deletion goes through the browse module's repository, which is also the one
     * the sync tasks refresh.
     */
    val deleteAndSyncShoppingListUseCase by lazy { DeleteAndSyncShoppingListUseCase(container.browse.shoppingListRepository) }
    val getTopicsForSearchUseCase by lazy { GetTopicsForSearchUseCase(catalogRepository) }
    /**
     * These four are private and built once, so the category overview, category and generic list
     * ViewModels share the same instances.
     */
    private val flyersFeed by lazy { GetFlyersFeedUseCase(catalogRepository) }
    private val flyers by lazy { GetFlyersUseCase(catalogRepository) }
    private val offersFeed by lazy { GetOffersFeedUseCase(catalogRepository) }
    private val offers by lazy { GetOffersUseCase(catalogRepository) }

    /** The device's last known position (null without a location permission or fix). */
    private fun devicePosition(): Location? {
        // Either location permission is enough; with neither, the method returns null without
        // asking any provider.
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(app, it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return null
        // Without a location service the method also returns null.
        val manager = app.getSystemService(LocationManager::class.java) ?: return null
        // Only enabled providers are asked, and a provider that throws or has no fix is skipped.
        // The newest fix by time wins: gps at time 1000 and network at 2000 gives the network fix.
        // No providers or no fixes gives null.
        return manager.getProviders(true).mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time }
    }

    /**
     * Returns null for classes this module does not build, so AppContainer falls through to the
     * browse module. handle is unused. Inside with(container), app, connectionManager and the
     * repositories resolve to the container, and browse to the container's browse module.
     */
    fun createViewModel(modelClass: Class<*>, handle: SavedStateHandle): ViewModel? = with(container) {
        when (modelClass) {
            // The welcome, login and register ViewModels all receive the same lazily built
            // putFavoriteStores, putFavoriteTopics, handleLogin and deleteAndSyncShoppingList
            // instances.
            WelcomeScreenViewModel::class.java -> WelcomeScreenViewModel(
                app, putFavoriteStoresUseCase, putFavoriteTopicsUseCase, connectionManager, loginWithFacebookUseCase, loginWithGoogleUseCase,
                handleLoginUseCase, appSettingsRepository, deleteAndSyncShoppingListUseCase, trackButtonClickUseCase, trackPageViewUseCase,
            )
            // Only the login ViewModel takes the plain login use case; welcome takes the Facebook
            // and Google variants instead.
            LoginScreenViewModel::class.java -> LoginScreenViewModel(
                app, connectionManager, loginUseCase, putFavoriteStoresUseCase, putFavoriteTopicsUseCase, saveCredentialsUseCase,
                handleLoginUseCase, deleteAndSyncShoppingListUseCase, trackButtonClickUseCase,
            )
            // Registration gets saveCredentialsUseCase, as login does, but no application.
            RegisterViewModel::class.java -> RegisterViewModel(
                connectionManager, registerUserUseCase, putFavoriteStoresUseCase, putFavoriteTopicsUseCase, saveCredentialsUseCase,
                handleLoginUseCase, deleteAndSyncShoppingListUseCase, trackButtonClickUseCase,
            )
            ForgotPasswordViewModel::class.java -> ForgotPasswordViewModel(connectionManager, resetPasswordUseCase, trackButtonClickUseCase)
            // The profile ViewModel reads and writes through the user settings repository besides
            // the profile use cases.
            UserProfileScreenViewModel::class.java -> UserProfileScreenViewModel(
                userSettingsRepository, connectionManager, getUserProfileUseCase, putUserProfileUseCase, logoutUserUseCase,
                appSettingsRepository, trackPageViewUseCase,
            )
            // The popular and search lists each come as a feed use case and a plain one, built
            // fresh per ViewModel over the shared catalogRepository.
            StoresOverviewScreenViewModel::class.java -> StoresOverviewScreenViewModel(
                connectionManager, GetPopularStoresFeedUseCase(catalogRepository), GetPopularStoresUseCase(catalogRepository),
                GetStoreFeedForSearchUseCase(catalogRepository), GetStoresForSearchUseCase(catalogRepository), favorites, trackPageViewUseCase,
            )
            // Store locations likewise get a fresh feed and list pair.
            StoreLocationsScreenViewModel::class.java -> StoreLocationsScreenViewModel(
                connectionManager, GetStoreLocationsFeedUseCase(catalogRepository), GetStoreLocationsUseCase(catalogRepository), trackPageViewUseCase,
            )
            // getTopicsForSearchUseCase is the shared lazy instance; the other topic use cases are
            // built per ViewModel.
            TopicsOverviewScreenViewModel::class.java -> TopicsOverviewScreenViewModel(
                connectionManager, GetPopularWeeklyTopicsFeedUseCase(catalogRepository), GetPopularWeeklyTopicsUseCase(catalogRepository),
                GetTopicFeedForSearchUseCase(catalogRepository), getTopicsForSearchUseCase, favorites, trackPageViewUseCase,
            )
            // The category overview also gets the browse module's flyerRepository.
            CategoryOverviewScreenViewModel::class.java -> CategoryOverviewScreenViewModel(
                GetCategoriesWithFlyersUseCase(catalogRepository), flyersFeed, flyers, appSettingsRepository, favorites, connectionManager,
                browse.flyerRepository, trackPageViewUseCase,
            )
            // Differs from the generic list ViewModel only by the added GetCategoryUseCase.
            CategoryScreenViewModel::class.java ->
                CategoryScreenViewModel(flyersFeed, flyers, offersFeed, offers, GetCategoryUseCase(catalogRepository), trackPageViewUseCase)
            // Gets the same four shared flyer and offer use cases as the category screens.
            GenericFlyersAndOffersScreenViewModel::class.java ->
                GenericFlyersAndOffersScreenViewModel(flyersFeed, flyers, offersFeed, offers, trackPageViewUseCase)
            OfferZoomScreenViewModel::class.java -> OfferZoomScreenViewModel(trackButtonClickUseCase)
            else -> null
        }
    }

    /**
     * Unlike BrowseModule's vm, this one uses the shared containerViewModelFactory. The ViewModel
     * type is inferred from the screen parameter at each call site.
     */
    @Composable
    private inline fun <reified VM : ViewModel> vm(): VM = viewModel(factory = containerViewModelFactory)

    fun registerDestinations(builder: NavGraphBuilder, navController: NavHostController) = with(builder) {
        composable(WelcomeDestination.route, WelcomeDestination.arguments) { WelcomeScreen(vm(), WelcomeDestination.argsFrom(it.arguments), navController) }
        // The store-detail route reuses WelcomeScreen and converts its store and topic ids into
        // WelcomeScreenNavArgs.
        composable(StoreDetailDestination.route, StoreDetailDestination.arguments) {
            val args = StoreDetailDestination.argsFrom(it.arguments)
            WelcomeScreen(vm(), WelcomeScreenNavArgs(args.storeIds, args.topicIds), navController)
        }
        composable(LoginDestination.route, LoginDestination.arguments) { LoginScreen(vm(), LoginDestination.argsFrom(it.arguments), navController) }
        composable(RegisterDestination.route, RegisterDestination.arguments) {
            RegisterScreen(vm(), RegisterDestination.argsFrom(it.arguments), navController)
        }
        // The confirmation screens take no ViewModel, only navController.
        composable(RegisterSuccessDestination.route) { RegisterSuccessScreen(navController) }
        composable(ForgotPasswordDestination.route) { ForgotPasswordScreen(vm(), navController) }
        composable(ResetEmailSentDestination.route) { ResetEmailSentScreen(navController) }
        composable(ProfileDestination.route) { UserProfileScreen(vm(), navController) }
        // The store, topic and category list screens below receive no navController.
        composable(StoresDestination.route) { StoresOverviewScreen(vm()) }
        composable(StoreDestination.route, StoreDestination.arguments) { StoreScreen(vm(), StoreDestination.argsFrom(it.arguments)) }
        // Registered with arguments, but TopicsOverviewScreen is not given them.
        composable(PopularKeywordsDestination.route, PopularKeywordsDestination.arguments) { TopicsOverviewScreen(vm()) }
        composable(AllCategoriesDestination.route) { CategoryOverviewScreen(vm()) }
        composable(CategoryDestination.route, CategoryDestination.arguments) {
            // Only id and name are carried over into CategoryScreenArgs.
            val args = CategoryDestination.argsFrom(it.arguments)
            CategoryScreen(vm(), CategoryScreenArgs(args.id, args.name))
        }
        // Registers one route per entry, all showing GenericFlyersAndOffersScreen. The two flags
        // mark the offers and promotions destinations: DealsDestination gets false, false with
        // NavArgs("Deals", "deals", "deals"), and PromotionsDestination gets false, true.
        listOf(
            FlyersDestination to NavArgs("Flyers", "flyers", "offers"),
            OffersDestination to NavArgs("Offers", "flyers", "offers"),
            DealsDestination to NavArgs("Deals", "deals", "deals"),
            PromotionsDestination to NavArgs("Promotions", "promotions", "promotions"),
        ).forEach { (destination, args) ->
            composable(destination.route) { GenericFlyersAndOffersScreen(vm(), args, destination == OffersDestination, destination == PromotionsDestination) }
        }
        // Offer zoom receives navController, and its ViewModel only tracks button clicks.
        composable(OfferZoomDestination.route, OfferZoomDestination.arguments) {
            OfferZoomScreen(vm(), OfferZoomDestination.argsFrom(it.arguments), navController)
        }
    }
}
