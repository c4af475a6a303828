/*
 * Builds the shared objects and ViewModels for startup, onboarding, city choice, the More menu,
 * settings, legal texts and push handling, and registers their screens in the navigation graph.
 * Shared use cases are lazy properties created once on first read. createViewModel matches a class
 * to a constructor, mixing those shared use cases with fresh per-call ones and with objects from
 * the container and its catalog, browse and main modules. inject gives the push messaging service
 * the same shared instances. The splash route does the most work: it moves the back stack to the
 * real start screen while keeping any screen opened over the splash.
 */
package nl.brabetor.app.core.di

import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.activity.ComponentActivity
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import nl.brabetor.app.core.data.notification.BrabetorFirebaseMessagingService
import nl.brabetor.app.core.domain.util.AppMigrationHelper
import nl.brabetor.app.core.presentation.containerViewModelFactory
import nl.brabetor.app.core.presentation.navigation.navigateTo
import nl.brabetor.app.core.presentation.viewmodel.MainViewModel
import nl.brabetor.app.feature.auth.presentation.goHome
import nl.brabetor.app.feature.loading.presentation.screen.LoadingScreen
import nl.brabetor.app.feature.loading.presentation.screen.findActivity
import nl.brabetor.app.feature.loading.presentation.viewmodel.LoadingScreenViewModel
import nl.brabetor.app.feature.location.presentation.viewmodel.DistancePickerScreenViewModel
import nl.brabetor.app.feature.location.presentation.viewmodel.LocationDashboardScreenViewModel
import nl.brabetor.app.feature.more.presentation.screen.MoreScreen
import nl.brabetor.app.feature.more.presentation.screen.PrivacyScreen
import nl.brabetor.app.feature.more.presentation.screen.PromotedCategoriesScreen
import nl.brabetor.app.feature.more.presentation.screen.SettingsScreen
import nl.brabetor.app.feature.more.presentation.screen.TermsScreen
import nl.brabetor.app.feature.more.presentation.viewmodel.MoreScreenViewModel
import nl.brabetor.app.feature.onboarding.presentation.screen.LocationScreen
import nl.brabetor.app.feature.onboarding.presentation.screen.OnboardingScreen
import nl.brabetor.app.feature.onboarding.presentation.viewmodel.OnboardingScreenViewModel
import nl.brabetor.app.feature.privacy_policy.domain.usecase.GetPrivacyPolicyUseCase
import nl.brabetor.app.feature.privacy_policy.presentation.viewmodel.PrivacyPolicyViewModel
import nl.brabetor.app.feature.settings_notifications.presentation.viewmodel.SettingsAndNotificationsScreenViewModel
import nl.brabetor.app.feature.terms_and_conditions.presentation.viewmodel.TermsAndConditionsViewModel
import unnamed.CategoryDestination
import unnamed.allDestinations
import unnamed.FetchAndCacheFavoriteStoresUseCase
import unnamed.FetchAndCacheFavoriteTopicsUseCase
import unnamed.GetAppVersionStringUseCase
import unnamed.GetAutoDetectedCityUseCase
import unnamed.GetDefaultAppSettingsUseCase
import unnamed.GetDefaultCityUseCase
import unnamed.GetLastUpdatedTextUseCase
import unnamed.GetPopularCitiesUseCase
import unnamed.GetPromotedCategoriesUseCase
import unnamed.GetPromotionUseCase
import unnamed.GetShareAppTextUseCase
import unnamed.GetTermsAndConditionsUseCase
import unnamed.GetWelcomeMessageUseCase
import unnamed.HomeRoute
import unnamed.InitExperimentsUseCase
import unnamed.LoadingDestination
import unnamed.LoadingScreenNavigation
import unnamed.MainEvent
import unnamed.Promotion
import unnamed.SplashLink
import unnamed.LocationDestination
import unnamed.MoreDestination
import unnamed.OnboardingDestination
import unnamed.PrivacyPolicyDestination
import unnamed.PromotedCategoryDestination
import unnamed.PushSettingsDestination
import unnamed.PutNotificationSettingsUseCase
import unnamed.RegisterPushNotificationTokenUseCase
import unnamed.RemoveAccountUseCase
import unnamed.SaveCityUseCase
import unnamed.SearchCitiesUseCase
import unnamed.SettingsDestination
import unnamed.TermsAndConditionsDestination
import unnamed.TrackNotificationImpressionUseCase

/** Objects, ViewModels and screens of splash, migration, onboarding, location, More, settings, legal texts, push. */
class StartModule(private val container: AppContainer) {
    /**
     * Read through the container on every use rather than stored.
     */
    private val app get() = container.app
    private val api get() = container.api

    /**
     * Each lazy use case is built once, on first read, and that instance goes to every ViewModel
     * and screen that takes it. Kotlin's default lazy is synchronized, so concurrent first reads
     * still build only one.
     */
    val getPopularCitiesUseCase by lazy { GetPopularCitiesUseCase(api) }
    val searchCitiesUseCase by lazy { SearchCitiesUseCase(api) }
    val saveCityUseCase by lazy { SaveCityUseCase(container.appSettingsRepository) }
    val getAutoDetectedCityUseCase by lazy { GetAutoDetectedCityUseCase(api) }
    val getDefaultCityUseCase by lazy { GetDefaultCityUseCase(api) }
    val getPromotedCategoriesUseCase by lazy { GetPromotedCategoriesUseCase(api) }
    /**
     * inject also gives this instance to the messaging service, so the splash ViewModel and the
     * service share it.
     */
    val registerPushNotificationTokenUseCase by lazy { RegisterPushNotificationTokenUseCase(container.firebaseMessagingHelper) }
    val putNotificationSettingsUseCase by lazy { PutNotificationSettingsUseCase(api) }
    val trackNotificationImpressionUseCase by lazy { TrackNotificationImpressionUseCase(api) }
    /**
     * The first read here also builds getDefaultCityUseCase if it has not been built yet, and
     * reaches into the catalog module for the profile and logout use cases.
     */
    val appMigrationHelper by lazy {
        AppMigrationHelper(
            app, container.appSettingsRepository, container.userSettingsRepository, getDefaultCityUseCase,
            container.catalog.getUserProfileUseCase, container.catalog.logoutUserUseCase,
        )
    }

    /**
     * The service receives its dependencies by assignment, so they are only present after this
     * call. It gets the lazy instances, building any not yet built, plus the container's
     * connection and user-settings objects.
     */
    fun inject(service: BrabetorFirebaseMessagingService) {
        service.trackNotificationImpressionUseCase = trackNotificationImpressionUseCase
        service.registerPushNotificationTokenUseCase = registerPushNotificationTokenUseCase
        service.connectionManager = container.connectionManager
        service.userSettingsRepository = container.userSettingsRepository
    }

    /**
     * Inside with(container), a bare name is looked up on the container before this module, so the
     * container's members win over same-named members here. Matching is by exact Class, and any
     * class not listed yields null.
     */
    fun createViewModel(modelClass: Class<*>, handle: SavedStateHandle): ViewModel? = with(container) {
        when (modelClass) {
            // Both favorites fetch use cases wrap the same favoriteRepository.refresh() call. The
            // database reaches InitExperimentsUseCase as a lambda and is only read when that
            // lambda is invoked. The other use cases constructed here are new for each splash
            // ViewModel.
            LoadingScreenViewModel::class.java -> LoadingScreenViewModel(
                app, GetLastUpdatedTextUseCase(appSettingsRepository), appSettingsRepository,
                InitExperimentsUseCase(api) { database }, GetDefaultAppSettingsUseCase(appSettingsRepository),
                trackButtonClickUseCase, trackImpressionUseCase, getTranslationsUseCase, GetPromotionUseCase(api),
                getPromotedCategoriesUseCase, FetchAndCacheFavoriteStoresUseCase { browse.favoriteRepository.refresh() },
                FetchAndCacheFavoriteTopicsUseCase { browse.favoriteRepository.refresh() },
                registerPushNotificationTokenUseCase, putNotificationSettingsUseCase, browse.shoppingListRepository,
                connectionManager, trackPageViewUseCase, appMigrationHelper,
            )
            OnboardingScreenViewModel::class.java -> OnboardingScreenViewModel(
                getPopularCitiesUseCase, searchCitiesUseCase, saveCityUseCase, connectionManager, appSettingsRepository,
                getAutoDetectedCityUseCase, trackButtonClickUseCase, trackImpressionUseCase, trackPageViewUseCase,
            )
            LocationDashboardScreenViewModel::class.java -> LocationDashboardScreenViewModel(
                connectionManager, appSettingsRepository, saveCityUseCase, getAutoDetectedCityUseCase, trackButtonClickUseCase,
                getPopularCitiesUseCase, searchCitiesUseCase, trackPageViewUseCase,
            )
            DistancePickerScreenViewModel::class.java -> DistancePickerScreenViewModel(appSettingsRepository, saveCityUseCase)
            MoreScreenViewModel::class.java -> MoreScreenViewModel(
                appSettingsRepository, userSettingsRepository, GetAppVersionStringUseCase(app), GetWelcomeMessageUseCase(api),
                getPromotedCategoriesUseCase, GetShareAppTextUseCase(api, appSettingsRepository), trackPageViewUseCase,
            )
            // The notification permission helper and the consent manager are read from the
            // container's main module, so they are the instances that module holds, not new
            // copies.
            SettingsAndNotificationsScreenViewModel::class.java -> SettingsAndNotificationsScreenViewModel(
                connectionManager, appSettingsRepository, RemoveAccountUseCase(api), catalog.logoutUserUseCase,
                putNotificationSettingsUseCase, main.notificationPermissionHelper, main.consentManager, trackPageViewUseCase,
            )
            TermsAndConditionsViewModel::class.java ->
                TermsAndConditionsViewModel(GetTermsAndConditionsUseCase(api), connectionManager, trackPageViewUseCase)
            PrivacyPolicyViewModel::class.java ->
                PrivacyPolicyViewModel(GetPrivacyPolicyUseCase(api), connectionManager, trackPageViewUseCase)
            else -> null
        }
    }

    /**
     * Every ViewModel here comes from containerViewModelFactory. Calling viewModel() without an
     * owner scopes the ViewModel to that route's back stack entry.
     */
    fun registerDestinations(builder: NavGraphBuilder, navController: NavHostController) = with(builder) {
        val factory = containerViewModelFactory
        // The navigation target is the Destination's route, or home for any other navigation kind.
        // An entry sitting over the splash is rebuilt from allDestinations before navigating,
        // because popping up to the splash inclusively removes that entry too; it is then pushed
        // again. For example, a stack of splash plus an offer screen becomes target plus the same
        // offer screen. A promotion tapped on the splash is sent to MainViewModel last, after both
        // navigations.
        composable(LoadingDestination.route) {
            // Passing the activity as owner gives the activity-wide MainViewModel rather than a
            // copy scoped to this route.
            val main: MainViewModel = viewModel(LocalContext.current.findActivity() as ComponentActivity, factory = factory)
            // A one-slot holder that survives recompositions without triggering them.
            // onPromotionClicked stores the tapped promotion, and onNavigate reads it after
            // leaving the splash; if nothing was tapped the slot stays null and no event is sent.
            val clicked = remember { arrayOfNulls<Promotion>(1) }
            LoadingScreen(viewModel(factory = factory), onNavigate = { navigation ->
                val target = (navigation as? LoadingScreenNavigation.Destination)?.route ?: HomeRoute
                // A screen opened over the splash (a tapped push) stays on top of the one the splash leads to.
                val above = navController.currentBackStackEntry?.takeIf { it.destination.route != LoadingDestination.route }
                val reopen = above?.let { entry -> allDestinations.find { it.route == entry.destination.route }?.let { it(it.argsFrom(entry.arguments)) } }
                navController.navigate(target.route) { popUpTo(LoadingDestination.route) { inclusive = true } }
                reopen?.let { navController.navigateTo(it) }
                clicked[0]?.let { main.onEvent(MainEvent.SplashClicked(SplashLink(it.target))) }
            }, onPromotionClicked = { clicked[0] = it })
        }
        // The flag parsed from the route arguments picks the exit. When it is set, onboarding is
        // popped and goHome runs. Otherwise onboarding pops back to whatever opened it, or, when
        // it is the root of the stack, navigates home and removes itself so Back cannot return to
        // it.
        composable(OnboardingDestination.route, OnboardingDestination.arguments) { entry ->
            OnboardingScreen(viewModel(factory = factory)) {
                // After a first sign-in the sign-in screens below are closed too and home shows.
                if (OnboardingDestination.argsFrom(entry.arguments)) { navController.popBackStack(); navController.goHome() }
                else if (navController.previousBackStackEntry != null) navController.popBackStack()
                else navController.navigate(HomeRoute.route) { popUpTo(OnboardingDestination.route) { inclusive = true } }
            }
        }
        // Both ViewModels come from the same factory, with their types taken from LocationScreen's
        // parameters. Finishing just pops back.
        composable(LocationDestination.route, LocationDestination.arguments) {
            LocationScreen(viewModel(factory = factory), viewModel(factory = factory)) { navController.popBackStack() }
        }
        composable(MoreDestination.route) {
            // A chosen category opens its category destination on top of More.
            MoreScreen(viewModel(factory = factory)) { navController.navigateTo(CategoryDestination.create(it)) }
        }
        composable(PromotedCategoryDestination.route) {
            // Starts as an empty list and is filled once the use case returns. The call runs again
            // only if this destination leaves composition and enters it again.
            val categories by produceState(emptyList()) { value = getPromotedCategoriesUseCase() }
            PromotedCategoriesScreen(categories) { navController.navigateTo(CategoryDestination.create(it)) }
        }
        composable(SettingsDestination.route) { SettingsScreen(viewModel(factory = factory)) }
        // The same settings screen, limited to its push part.
        composable(PushSettingsDestination.route, PushSettingsDestination.arguments) { SettingsScreen(viewModel(factory = factory), pushOnly = true) }
        composable(TermsAndConditionsDestination.route) { TermsScreen(viewModel(factory = factory)) }
        composable(PrivacyPolicyDestination.route) { PrivacyScreen(viewModel(factory = factory)) }
    }
}
