/*
 * Backs the "more" screen by holding its MoreState in a StateFlow and routing its UI events. On
 * creation it starts three jobs: loading promoted categories, following the combined app and user
 * settings, and reading the app version. Each job writes only its own fields through
 * MutableStateFlow.update. Events either go to Navigator, record a page view, build share text, or
 * open the app's store page, first trying the market scheme and then the web address.
 */
package nl.brabetor.app.feature.more.presentation.viewmodel

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import nl.brabetor.app.core.error.ErrorReporter
import unnamed.AppSettingsRepository
import unnamed.Destination
import unnamed.GetAppVersionStringUseCase
import unnamed.GetPromotedCategoriesUseCase
import unnamed.GetShareAppTextUseCase
import unnamed.GetWelcomeMessageUseCase
import unnamed.Logger
import unnamed.MoreEvent
import unnamed.MoreState
import unnamed.Navigator
import unnamed.Screen
import unnamed.ShareLauncher
import unnamed.TrackPageViewUseCase
import unnamed.UserSettingsRepository

/**
 * The two settings repositories are not kept as properties; they are used only to build
 * settingsFlow.
 */
class MoreScreenViewModel(
    appSettingsRepository: AppSettingsRepository,
    userSettingsRepository: UserSettingsRepository,
    private val getAppVersionStringUseCase: GetAppVersionStringUseCase,
    private val getWelcomeMessageUseCase: GetWelcomeMessageUseCase,
    private val getPromotedCategoriesUseCase: GetPromotedCategoriesUseCase,
    private val getShareAppTextUseCase: GetShareAppTextUseCase,
    private val trackPageViewUseCase: TrackPageViewUseCase,
) : ViewModel() {
    /**
     * This is the only writable copy of the screen state. Because every write goes through update
     * and copy, concurrent jobs change only their own fields and do not drop each other's changes.
     */
    private val mutableState = MutableStateFlow(MoreState())

    val state: StateFlow<MoreState> = mutableState.asStateFlow()

    /**
     * A Channel made with no capacity argument is a rendezvous channel, and receiveAsFlow gives
     * each event to a single collector.
     */
    private val eventChannel = Channel<MoreEvent>()
    val events = eventChannel.receiveAsFlow()

    /**
     * combine emits nothing until both repositories have emitted at least once. After that it
     * emits the latest pair whenever either side changes.
     */
    private val settingsFlow = appSettingsRepository.observeAppSettings().combine(userSettingsRepository.observeUserSettings()) { settings, userSettings ->
        settings to userSettings
    }

    init {
        // collectSettings keeps running for as long as the settings flow stays open, so it needs
        // its own child coroutine. refreshAppVersion runs directly in the parent coroutine without
        // waiting on the two children.
        viewModelScope.launch {
            launch { loadPromotedCategories() }
            launch { collectSettings() }
            refreshAppVersion()
        }
    }

    /**
     * Object events map to fixed destinations. ShareApp and OpenPlayStore carry the Activity that
     * the launch needs.
     */
    fun handleEvent(event: MoreEvent) {
        when (event) {
            MoreEvent.OpenMore -> openMoreScreen()
            MoreEvent.AllCategories -> navigateToAllCategories()
            MoreEvent.NewestFlyers -> navigateToNewestFlyers()
            MoreEvent.TrendingOffers -> navigateToTrendingOffers()
            MoreEvent.Privacy -> navigateToPrivacy()
            MoreEvent.Profile -> navigateToProfile()
            MoreEvent.PromotedCategory -> navigateToPromotedCategory()
            MoreEvent.Settings -> navigateToSettings()
            MoreEvent.Stores -> navigateToStores()
            MoreEvent.TermsAndConditions -> navigateToTermsAndConditions()
            MoreEvent.HeaderLogin -> navigateToHeaderLogin()
            MoreEvent.Login -> navigateToLogin()
            is MoreEvent.ShareApp -> shareApp(event.activity)
            is MoreEvent.OpenPlayStore -> openPlayStore(event.activity)
        }
    }

    private fun openMoreScreen() {
        // The page view is tracked first, so if trackPage throws, the screen is not opened.
        viewModelScope.launch {
            trackPage(Screen.MORE)
            openScreen(Screen.MORE)
        }
    }

    private fun navigateToProfile() {
        navigateTo(Destination.PROFILE)
    }

    private fun navigateToHeaderLogin() {
        navigateTo(Destination.HEADER_LOGIN)
    }

    private fun navigateToLogin() {
        navigateTo(Destination.LOGIN)
    }

    private suspend fun collectSettings() {
        // collectLatest cancels the block still running for an older pair when a newer pair
        // arrives. If the welcome-message call suspends, a stale result is then never written.
        settingsFlow.collectLatest { (appSettings, userSettings) ->
            val welcome = getWelcomeMessageUseCase(
                fullName = userSettings.user().fullName(),
                isLoggedIn = appSettings.isLoggedIn(),
            )
            // loggedIn and welcomeMessage come from the same appSettings snapshot, so the two
            // fields agree.
            mutableState.update {
                it.copy(
                    loggedIn = appSettings.isLoggedIn(),
                    count = userSettings.user().count(),
                    profile = appSettings.profile(),
                    welcomeMessage = welcome,
                )
            }
        }
    }

    private suspend fun loadPromotedCategories() {
        // update can run its lambda again when another job changes the state at the same moment,
        // so the use case may be invoked more than once.
        mutableState.update {
            it.copy(
                promotedCategories = getPromotedCategoriesUseCase(),
            )
        }
    }

    private fun navigateToStores() {
        navigateTo(Destination.STORES)
    }

    private fun navigateToNewestFlyers() {
        navigateTo(Destination.NEWEST_FLYERS)
    }

    private fun navigateToTrendingOffers() {
        navigateTo(Destination.TRENDING_OFFERS)
    }

    private fun navigateToAllCategories() {
        navigateTo(Destination.ALL_CATEGORIES)
    }

    private fun navigateToPromotedCategory() {
        navigateTo(Destination.PROMOTED_CATEGORY)
    }

    private fun navigateToSettings() {
        navigateTo(Destination.SETTINGS)
    }

    private fun navigateToTermsAndConditions() {
        navigateTo(Destination.TERMS_AND_CONDITIONS)
    }

    private fun navigateToPrivacy() {
        navigateTo(Destination.PRIVACY)
    }

    private suspend fun trackPage(screen: Screen) {
        trackPageViewUseCase(screen)
    }

    private fun openScreen(screen: Screen) {
        Navigator.openScreen(screen)
    }

    /**
     * route() turns the destination into the value that Navigator.navigate expects.
     */
    private fun navigateTo(destination: Destination) {
        Navigator.navigate(destination.route())
    }

    private fun shareApp(activity: Activity) {
        // The share text is fetched inside a coroutine, and the Activity stays referenced until
        // ShareLauncher.share has been called.
        viewModelScope.launch {
            val message = getShareAppTextUseCase()
            ShareLauncher.share(activity, message)
        }
    }

    private fun openPlayStore(activity: Activity) {
        // If no app handles the market scheme, the https address is tried next. If nothing handles
        // that either, nothing happens.
        try {
            startStoreIntent(activity, MARKET_SCHEME)
        } catch (_: ActivityNotFoundException) {
            try {
                startStoreIntent(activity, GOOGLE_PLAY_URL)
            } catch (_: ActivityNotFoundException) {
                // No store available; silently ignore
            }
        }
    }

    /**
     * Only ActivityNotFoundException reaches the caller. Any other exception is logged and
     * reported here, which also stops the fallback.
     */
    private fun startStoreIntent(activity: Activity, storeUrl: String) {
        val intent = buildStoreIntent(activity, storeUrl)
        try {
            activity.startActivity(intent)
        } catch (exception: ActivityNotFoundException) {
            // Lets the caller fall back to the next store address
            throw exception
        } catch (exception: Exception) {
            Logger.log(exception)
            ErrorReporter.record(exception)
        }
    }

    private fun buildStoreIntent(activity: Activity, storeUrl: String): Intent {
        val uri = Uri.parse("$storeUrl?id=${activity.packageName}")
        return Intent(Intent.ACTION_VIEW, uri).apply {
            // NO_HISTORY keeps the store activity off the back stack once the user leaves it.
            // NEW_DOCUMENT together with MULTIPLE_TASK opens it in a separate task.
            flags = (
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                )
        }
    }

    private fun refreshAppVersion() {
        // As in loadPromotedCategories, the version use case may run again if update retries.
        mutableState.update {
            it.copy(appVersion = getAppVersionStringUseCase())
        }
    }

    private companion object {
        const val MARKET_SCHEME = "market://details"
        const val GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details"
    }
}
