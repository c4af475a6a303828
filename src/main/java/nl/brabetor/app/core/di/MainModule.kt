/*
 * Builds and hands out the objects of the main window and search, and wires them into ViewModels
 * and navigation. Shared objects are lazy properties: each is created on first read and then
 * reused, drawing on the app, the API, the database and the container's catalog, browse and start
 * modules. createViewModel picks a constructor by the requested class. registerDestinations adds
 * the home and search-results routes to a navigation graph. Use cases constructed inside
 * createViewModel are new on every call, while the lazy ones are shared by every ViewModel that
 * takes them.
 */
package nl.brabetor.app.core.di

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import nl.brabetor.app.core.presentation.screen.HomeScreen
import nl.brabetor.app.core.presentation.screen.SearchResultsScreen
import nl.brabetor.app.core.presentation.viewmodel.MainScreenViewModel
import nl.brabetor.app.core.presentation.viewmodel.MainViewModel
import unnamed.ConsentManager
import unnamed.FlyerImpressionManager
import unnamed.GetFlyersForSearchUseCase
import unnamed.GetGeneralSearchResultUseCase
import unnamed.GetPopularSearchesUseCase
import unnamed.GetRecentSearchesUseCase
import unnamed.HomeDestination
import unnamed.InAppUpdateManager
import unnamed.NotificationPermissionHelper
import unnamed.RecentSearchRepository
import unnamed.RegisterPushNotificationClickUseCase
import unnamed.SearchResultsDestination
import unnamed.ShowReviewUseCase
import unnamed.StoreRecentSearchUseCase
import unnamed.TrackNotificationOpenUseCase
import unnamed.TrackSearchImpressionUseCase

/** Objects, ViewModels and screens of the main window, navigation, search. */
class MainModule(private val container: AppContainer) {
    /**
     * These are getters rather than stored copies, so each use reads the container again.
     */
    private val app get() = container.app
    private val api get() = container.api

    /** Play's own fakes stand in where the device has no Play Store. */
    private val hasPlayStore by lazy { runCatching { app.packageManager.getPackageInfo("com.android.vending", 0) }.isSuccess }

    val consentManager by lazy { ConsentManager(app) }
    val notificationPermissionHelper by lazy { NotificationPermissionHelper(app, container.appSettingsRepository) }
    /**
     * hasPlayStore is true only when getPackageInfo finds the Play Store package. A missing
     * package throws, runCatching turns that into false, and the testing fake is built instead.
     * The check runs once, on the first read of either manager.
     */
    val appUpdateManager by lazy { if (hasPlayStore) AppUpdateManagerFactory.create(app) else FakeAppUpdateManager(app) }
    val reviewManager by lazy { if (hasPlayStore) ReviewManagerFactory.create(app) else FakeReviewManager(app) }
    /**
     * Wraps whichever update manager was chosen, real or fake.
     */
    val inAppUpdateManager by lazy { InAppUpdateManager(appUpdateManager) }
    val showReviewUseCase by lazy { ShowReviewUseCase(reviewManager, container.appSettingsRepository) }
    val flyerImpressionManager by lazy { FlyerImpressionManager(container.trackImpressionUseCase) }
    /**
     * The DAO is passed as a lambda, so building the repository does not touch the database; the
     * database is only reached when the lambda is called.
     */
    val recentSearchRepository by lazy { RecentSearchRepository { container.database.recentSearchQueryDao() } }
    val getGeneralSearchResultUseCase by lazy { GetGeneralSearchResultUseCase(api) }
    val getFlyersForSearchUseCase by lazy { GetFlyersForSearchUseCase(api) }
    val trackNotificationOpenUseCase by lazy { TrackNotificationOpenUseCase(api) }
    val registerPushNotificationClickUseCase by lazy { RegisterPushNotificationClickUseCase(api) }

    /**
     * Matching is by exact Class, so any class not listed, including a subclass of either
     * ViewModel, yields null.
     */
    fun createViewModel(modelClass: Class<*>, handle: SavedStateHandle): ViewModel? = when (modelClass) {
        // GetPopularSearchesUseCase, GetRecentSearchesUseCase, StoreRecentSearchUseCase and
        // TrackSearchImpressionUseCase are new for each MainViewModel. Recent-search reads and
        // writes still go through the one shared recentSearchRepository.
        MainViewModel::class.java -> MainViewModel(
            container.catalog.putFavoriteStoresUseCase,
            container.catalog.deleteFavoriteStoresUseCase,
            container.catalog.putFavoriteTopicsUseCase,
            container.catalog.deleteFavoriteTopicsUseCase,
            GetPopularSearchesUseCase(api),
            GetRecentSearchesUseCase(recentSearchRepository),
            getGeneralSearchResultUseCase,
            container.browse.getOffersForSearchUseCase,
            getFlyersForSearchUseCase,
            container.catalog.getTopicsForSearchUseCase,
            StoreRecentSearchUseCase(recentSearchRepository),
            container.connectionManager,
            container.browse.shoppingListRepository,
            container.start.putNotificationSettingsUseCase,
            container.appSettingsRepository,
            consentManager,
            inAppUpdateManager,
            flyerImpressionManager,
            container.trackButtonClickUseCase,
            trackNotificationOpenUseCase,
            TrackSearchImpressionUseCase(api),
            container.browse.addItemToShoppingListUseCase,
            registerPushNotificationClickUseCase,
        )
        MainScreenViewModel::class.java -> MainScreenViewModel(
            container.appSettingsRepository,
            container.userSettingsRepository,
            container.browse.favoriteRepository,
            container.browse.flyerRepository,
            container.browse.shoppingListRepository,
            inAppUpdateManager,
            showReviewUseCase,
        )
        else -> null
    }

    fun registerDestinations(builder: NavGraphBuilder, navController: NavHostController) {
        // These are lambdas, so every composition of a destination calls the favorites repository
        // anew instead of reusing a value read when the graph was built.
        val followedStores = { container.browse.favoriteRepository.favorites() }
        val followedTopics = { container.browse.favoriteRepository.favoriteChanges() }
        builder.composable(HomeDestination.route) { HomeScreen(followedStores(), followedTopics()) }
        // The route's declared arguments are parsed back out of the back stack entry's bundle
        // before the screen is built.
        builder.composable(SearchResultsDestination.route, SearchResultsDestination.arguments) {
            SearchResultsScreen(SearchResultsDestination.argsFrom(it.arguments), followedStores(), followedTopics())
        }
    }
}
