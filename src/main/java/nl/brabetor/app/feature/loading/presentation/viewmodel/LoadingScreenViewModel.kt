/*
 * Runs the splash screen's startup work: it loads translations, settings and a promotion, and
 * decides whether a web promotion, a banner ad or nothing is shown before the screen finishes.
 * Screen state goes out through uiState as copies of LoadingScreenUiState, and one-off navigation
 * goes out through events, which is backed by a channel. Loading starts once, either from init or
 * from the first connection-restored event, and hasStartedLoading guards it; a failed translation
 * fetch clears that flag so a later restore retries. Two timers move the stage to FINISH: delayJob
 * for the plain splash and promotionJob for a shown promotion or ad. Whichever content appears
 * cancels the splash timer first.
 */
package nl.brabetor.app.feature.loading.presentation.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.folhetospromocionais.app.R
import java.time.Instant
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import nl.brabetor.app.core.domain.util.AppMigrationHelper
import unnamed.AnalyticsButtonLocation
import unnamed.AnalyticsEvent
import unnamed.AnalyticsScreen
import unnamed.AnalyticsSection
import unnamed.AppSettingsRepository
import unnamed.BannerAdCallback
import unnamed.BannerSize
import nl.brabetor.app.core.network.ConnectionManager
import unnamed.DeviceInfo
import unnamed.DeviceType
import unnamed.FetchAndCacheFavoriteStoresUseCase
import unnamed.FetchAndCacheFavoriteTopicsUseCase
import unnamed.GetDefaultAppSettingsUseCase
import unnamed.GetLastUpdatedTextUseCase
import unnamed.GetPromotedCategoriesUseCase
import unnamed.GetPromotionUseCase
import unnamed.GetTranslationsUseCase
import unnamed.HomeRoute
import unnamed.InitExperimentsUseCase
import unnamed.LinkType
import unnamed.LoadingScreenEvent
import unnamed.LoadingScreenNavigation
import unnamed.LoadingScreenUiState
import unnamed.LoadingStage
import unnamed.NotificationPermissions
import unnamed.OnboardingRoute
import unnamed.Promotion
import unnamed.PromotionType
import unnamed.PromotionWebContent
import unnamed.PutNotificationSettingsUseCase
import unnamed.RegisterPushNotificationTokenUseCase
import unnamed.ShoppingListRepository
import unnamed.SplashBannerAd
import unnamed.TrackButtonClickUseCase
import unnamed.TrackImpressionUseCase
import unnamed.TrackPageViewUseCase
import unnamed.WebEngageAnalytics

/**
 * The only Android object held is the Application. It is used to start the analytics SDK, check
 * notification permission, read the display density and give the banner ad its context.
 */
class LoadingScreenViewModel(
    private val application: Application,
    private val getLastUpdatedTextUseCase: GetLastUpdatedTextUseCase,
    private val appSettingsRepository: AppSettingsRepository,
    private val initExperimentsUseCase: InitExperimentsUseCase,
    private val getDefaultAppSettingsUseCase: GetDefaultAppSettingsUseCase,
    private val trackButtonClickUseCase: TrackButtonClickUseCase,
    private val trackImpressionUseCase: TrackImpressionUseCase,
    private val getTranslationsUseCase: GetTranslationsUseCase,
    private val getPromotionUseCase: GetPromotionUseCase,
    private val getPromotedCategoriesUseCase: GetPromotedCategoriesUseCase,
    private val fetchAndCacheFavoriteStoresUseCase: FetchAndCacheFavoriteStoresUseCase,
    private val fetchAndCacheFavoriteTopicsUseCase: FetchAndCacheFavoriteTopicsUseCase,
    private val registerPushNotificationTokenUseCase: RegisterPushNotificationTokenUseCase,
    private val putNotificationSettingsUseCase: PutNotificationSettingsUseCase,
    private val shoppingListRepository: ShoppingListRepository,
    private val connectionManager: ConnectionManager,
    private val trackPageViewUseCase: TrackPageViewUseCase,
    private val migrationHelper: AppMigrationHelper,
) : ViewModel() {
    private val uiStateFlow = MutableStateFlow(LoadingScreenUiState())
    val uiState = uiStateFlow.asStateFlow()

    /**
     * The default capacity is rendezvous, so send in navigateOnContinue suspends until the screen
     * collects; receiveAsFlow hands each destination to one collector and does not replay it.
     */
    private val navigationChannel = Channel<LoadingScreenNavigation>()
    val events = navigationChannel.receiveAsFlow()

    /**
     * Starts true, so Continue leads to HomeRoute unless setMaintenanceMode(false) is called first
     * or onboarding is needed.
     */
    private var maintenanceMode = true
    private var needsOnboarding = false
    /**
     * Set on the first AdContainerMeasured, so later measurements neither load a second banner nor
     * restart the splash timer.
     */
    private var adRequested = false
    /**
     * Starts true and is assigned again only after translations load, so until then the splash
     * timer does not finish the screen on its own.
     */
    private var regionMissing = true
    /**
     * Kept so trackPromotionImpression can report the promotion once its web content has loaded.
     */
    private var pendingPromotion: Promotion? = null

    /**
     * Created by loadAdBanner, shown only through publishAdView and destroyed in onCleared.
     */
    private var adView: SplashBannerAd? = null
    private var promotionJob: Job? = null
    private var delayJob: Job? = null

    /**
     * Migration and the last-updated text complete before the first load from this branch, while
     * the connection observer runs alongside in the outer coroutine. Whichever branch reaches the
     * hasStartedLoading check first starts loading, and the other skips it.
     */
    init {
        viewModelScope.launch {
            launch {
                migrationHelper.migrate()
                updateLastUpdatedText()

                WebEngageAnalytics.initialize(application)

                if (hasStartedLoading) return@launch
                hasStartedLoading = true
                fetchPromotionsAndSettings()
            }
            observeConnectionAndLoad()
        }
    }

    /**
     * The global relaunched flag is read and then cleared, so RELAUNCHED is sent at most once per
     * relaunch.
     */
    private fun trackRelaunch() {
        if (WebEngageAnalytics.relaunched) {
            WebEngageAnalytics.trackEvent(AnalyticsEvent.RELAUNCHED.value)
        }
        WebEngageAnalytics.relaunched = false
    }

    /**
     * Collects for the lifetime of viewModelScope. Each restored connection drops the
     * force-loading state, but a new load starts only when no load is marked as started, for
     * example after a translation failure cleared the flag.
     */
    private suspend fun observeConnectionAndLoad() {
        connectionManager.connectionRestoredEvents().collect {
            clearForceLoading()

            if (hasStartedLoading) return@collect
            hasStartedLoading = true

            fetchPromotionsAndSettings()
        }
    }

    private fun trackPromotionClick(promotion: Promotion) {
        viewModelScope.launch {
            // A blank URL is reported as null rather than as an empty string.
            val targetUrl = promotion.link.url.takeUnless { it.isBlank() }
            trackButtonClickUseCase(
                promotion.title,
                AnalyticsScreen.SPLASH_SCREEN.value,
                AnalyticsButtonLocation.SPLASH_SCREEN,
                AnalyticsSection.SPLASH_SCREEN,
                targetUrl = targetUrl,
            )
        }
    }

    private fun trackPromotionImpression() {
        // Does nothing when no promotion was received.
        val promotion = pendingPromotion ?: return
        viewModelScope.launch {
            trackImpressionUseCase(
                title = promotion.title,
                name = AnalyticsScreen.SPLASH_SCREEN,
                position = AnalyticsSection.SPLASH_SCREEN,
                id = promotion.id.toString(),
                impressionType = "app_promotion",
            )
        }
    }

    private suspend fun registerNotificationToken() {
        val isRegistered = registerPushNotificationTokenUseCase()
        // Settings are sent only when the token registration reports success.
        if (isRegistered) {
            sendNotificationSettings()
        }
    }

    private suspend fun sendNotificationSettings() {
        val appSettings = appSettingsRepository.getAppSettings()
        // Consent needs both the in-app push switch and the system notification permission; if
        // either is off, false is sent.
        val isConsentGranted = appSettings.pushNotificationsEnabled &&
            NotificationPermissions.areEnabled(application)

        putNotificationSettingsUseCase(isConsentGranted)
    }

    private fun disposeAdView() {
        adView?.destroy()
    }

    private fun setFinishState() {
        uiStateFlow.update { it.copy(stage = LoadingStage.FINISH) }
    }

    /**
     * coroutineScope returns only after every child has completed, including the launched
     * refreshes that are never awaited. Experiments are initialised before any fetch starts.
     * Translations and the promotion then load in parallel with the other jobs, and the promotion
     * result is awaited only when a region is set.
     */
    private suspend fun fetchPromotionsAndSettings() {
        coroutineScope {
            setStartLoading()

            initExperimentsUseCase.initialize()

            launch { registerNotificationToken() }
            launch { getDefaultAppSettingsUseCase() }
            launch { getPromotedCategoriesUseCase() }
            launch { fetchAndCacheFavoriteTopicsUseCase() }
            launch { fetchAndCacheFavoriteStoresUseCase() }
            launch { shoppingListRepository.refresh(false) }

            val translationsDeferred = async { getTranslationsUseCase() }
            val promotionDeferred = async { getPromotionUseCase() }

            when {
                // A false translation result stops the splash, cancels the splash timer, shows the
                // force-loading state and clears hasStartedLoading so that the next restored
                // connection loads again.
                !translationsDeferred.await() -> {
                    setStopState()
                    cancelDelayJob()
                    setForceLoading()
                    hasStartedLoading = false
                }

                else -> {
                    // The updatedAt timestamp is written only after translations succeed.
                    updateAppSettings()

                    val settings = appSettingsRepository.getAppSettings()
                    // A blank region code keeps regionMissing true. The splash timer then never
                    // finishes the screen, and Continue routes to OnboardingRoute through
                    // needsOnboarding.
                    regionMissing = settings.region.code.isBlank()

                    when {
                        regionMissing -> {
                            needsOnboarding = true
                            setFinishState()
                        }

                        else -> {
                            val promotion = promotionDeferred.await()
                            if (promotion != null) {
                                pendingPromotion = promotion
                                setPromotionData(promotion)
                            } else {
                                // Without a promotion, the banner that loadAdBanner has created so
                                // far is published, which is null if the container has not been
                                // measured yet.
                                publishAdView()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun cancelPromotionJob() {
        promotionJob?.cancel()
    }

    private fun cancelDelayJob() {
        delayJob?.cancel()
    }

    private fun cancelJobs() {
        cancelPromotionJob()
        cancelDelayJob()
    }

    /**
     * Reached from the banner's impression callback: the ad replaces the splash timer with the AD
     * display timer.
     */
    private fun showAdPromotion() {
        cancelDelayJob()
        startPromotionTimer(PromotionType.AD)
    }

    private fun showAppPromotion() {
        cancelDelayJob()
        startPromotionTimer(PromotionType.APP_PROMOTION)
        // The impression is tracked only here, after the web content reports Loaded, and not when
        // the promotion arrives.
        trackPromotionImpression()
    }

    private fun finishPromotionFlow() {
        cancelJobs()
        setFinishState()
    }

    fun handleEvent(event: LoadingScreenEvent) {
        when (event) {
            LoadingScreenEvent.Retry -> startDataLoad()
            LoadingScreenEvent.Continue -> navigateOnContinue()
            LoadingScreenEvent.Finish -> setFinishState()
            LoadingScreenEvent.ScreenShown -> trackSplashImpression()
            is LoadingScreenEvent.PromotionLoadStateChanged -> handlePromotionLoadState(event.state)
            is LoadingScreenEvent.PromotionClicked -> handlePromotionClicked(event.promotion)
            is LoadingScreenEvent.AdContainerMeasured -> loadAdBanner(event.width, event.height)
        }
    }

    /**
     * A loaded web promotion starts its display timer, and a failed one falls back to the banner
     * ad; every other state is ignored.
     */
    private fun handlePromotionLoadState(loadState: PromotionWebContent.LoadState) {
        when (loadState) {
            is PromotionWebContent.LoadState.Loaded -> showAppPromotion()
            is PromotionWebContent.LoadState.Error -> publishAdView()
            else -> Unit
        }
    }

    private fun handlePromotionClicked(promotion: Promotion) {
        // The click is always tracked. Only a promotion with a link ends the flow and finishes the
        // screen; a NO_LINK tap leaves the running timer in place.
        trackPromotionClick(promotion)
        if (promotion.link.type == LinkType.NO_LINK) {
            return
        }
        finishPromotionFlow()
    }

    private fun navigateOnContinue() {
        // Sending happens in a coroutine because the rendezvous send suspends until the screen
        // receives the destination.
        viewModelScope.launch {
            // needsOnboarding is checked before maintenanceMode, so onboarding wins when both are set.
            val navigation = when {
                needsOnboarding -> LoadingScreenNavigation.Destination(OnboardingRoute)
                maintenanceMode -> LoadingScreenNavigation.Destination(HomeRoute)
                else -> LoadingScreenNavigation.Default
            }
            navigationChannel.send(navigation)
        }
    }

    private fun clearForceLoading() {
        uiStateFlow.update { it.copy(forceLoading = false) }
    }

    private fun trackSplashImpression() {
        viewModelScope.launch {
            // The relaunch event is sent before the page view and the WAIT screen event, in the
            // same coroutine.
            trackRelaunch()
            trackPageViewUseCase(AnalyticsScreen.SPLASH_SCREEN, AnalyticsSection.SPLASH_SCREEN)

            WebEngageAnalytics.trackScreenEvent(AnalyticsScreen.SPLASH_SCREEN, event = AnalyticsEvent.WAIT.value)
        }
    }

    /**
     * Retry reruns the whole fetch in a new coroutine without passing the hasStartedLoading check.
     */
    private fun startDataLoad() {
        clearForceLoading()
        viewModelScope.launch {
            fetchPromotionsAndSettings()
        }
    }

    fun setMaintenanceMode(maintenanceMode: Boolean) {
        // The flag is read only when Continue is handled, so a call made any time before that
        // affects the next navigation.
        this@LoadingScreenViewModel.maintenanceMode = maintenanceMode
    }

    private fun setStopState() {
        uiStateFlow.update { it.copy(stage = LoadingStage.STOP) }
    }

    private fun pxToDp(px: Int): Int =
        (px / application.resources.displayMetrics.density).roundToInt()

    /**
     * Shared by init and the connection observer so that only one of them starts loading; it is
     * cleared again only when translations fail.
     */
    private var hasStartedLoading = false

    private suspend fun updateAppSettings() {
        appSettingsRepository.update { it.copy(updatedAt = Instant.now()) }
    }

    private fun setStartLoading() {
        uiStateFlow.update { it.copy(stage = LoadingStage.START) }
    }

    private fun publishAdView() {
        uiStateFlow.update { it.copy(adView = adView) }
    }

    private fun setForceLoading() {
        uiStateFlow.update { it.copy(forceLoading = true) }
    }

    private fun setPromotionData(promotion: Promotion) {
        uiStateFlow.update { it.copy(promotion = promotion) }
    }

    private fun startDelayTimer() {
        // After SPLASH_DURATION the banner is removed from the state, and the stage moves to
        // FINISH unless the region is missing. showAdPromotion, showAppPromotion and a translation
        // failure cancel this job before it fires.
        delayJob = viewModelScope.launch {
            delay(SPLASH_DURATION)
            uiStateFlow.update { it.copy(adView = null) }
            if (regionMissing) return@launch
            setFinishState()
        }
    }

    private fun startPromotionTimer(promotionType: PromotionType) {
        promotionJob = viewModelScope.launch {
            // Each promotion type carries its own display duration, after which the screen
            // finishes regardless of the splash timer.
            delay(promotionType.displayDuration)
            setFinishState()
        }
    }

    private suspend fun updateLastUpdatedText() {
        val formatted = getLastUpdatedTextUseCase()
        uiStateFlow.update { it.copy(lastUpdatedText = formatted) }
    }

    /**
     * Width and height arrive in pixels and are turned into dp for the banner size. The splash
     * timer starts here, so it begins only once the ad container has been measured.
     */
    private fun loadAdBanner(screenWidthPx: Int, screenHeightPx: Int) {
        if (adRequested) return
        adRequested = true

        startDelayTimer()

        // On a tablet the ad takes 90% of the width, so 1600 px gives 1440 px; on other devices it
        // uses the full width.
        val adWidthPx = if (DeviceInfo.currentDeviceType() == DeviceType.TABLET) {
            (screenWidthPx * 0.9).roundToInt()
        } else {
            screenWidthPx
        }

        // Height is always 90% of the container, so 2400 px gives 2160 px, or 785 dp at density
        // 2.75.
        val adHeightPx = (screenHeightPx * 0.9).roundToInt()

        val adSize = BannerSize(
            width = pxToDp(adWidthPx),
            height = pxToDp(adHeightPx),
        )

        // The switch to the ad timer follows an impression, not the load itself, so an ad that
        // never shows leaves the splash timer to finish the screen.
        val callback = object : BannerAdCallback() {
            override fun onAdImpression() {
                super.onAdImpression()
                showAdPromotion()
            }
        }

        val bannerAd = SplashBannerAd(
            context = application,
            adSize = adSize,
            adUnitResId = R.string.ad_manager_splash_banner_unit_id,
            isTest = false,
            callback = callback,
        )

        bannerAd.load()

        // Stored after load is requested; the UI sees it only when publishAdView is called.
        adView = bannerAd
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the banner when the ViewModel goes away; nothing happens if no banner was
        // created.
        disposeAdView()
    }

    companion object {
        /**
         * How long the plain splash lasts when no promotion or ad takes over.
         */
        private val SPLASH_DURATION = 2.5.seconds
    }
}
