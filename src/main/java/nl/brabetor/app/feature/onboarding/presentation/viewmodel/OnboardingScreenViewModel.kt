/*
 * Drives the onboarding city picker: it loads popular cities, runs debounced city searches, saves
 * a city chosen from the list or found by auto-detection, and records analytics for each step. The
 * screen sends every action through onEvent, which dispatches to private handlers. Those handlers
 * change two state flows: UiState for dialogs, permission flags and progress, and SearchState for
 * the query, results and popular list. One-shot navigation goes out through a channel. The
 * permission path is ordered: openAppSettings sets a flag, and onPermissionResult consumes it once
 * and starts auto-detection only when coarse location has been granted.
 */
package nl.brabetor.app.feature.onboarding.presentation.viewmodel

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import nl.brabetor.app.core.error.ErrorReporter
import unnamed.Analytics
import unnamed.AppSettings
import unnamed.AppSettingsRepository
import unnamed.BackNavigation
import unnamed.City
import unnamed.CitySelectionType
import nl.brabetor.app.core.network.ConnectionManager
import unnamed.DialogState
import unnamed.GetAutoDetectedCityUseCase
import unnamed.GetPopularCitiesUseCase
import unnamed.ImpressionType
import unnamed.Logger
import unnamed.NavigationEvent
import unnamed.OnboardingEvent
import unnamed.PopupAction
import unnamed.PopupSource
import unnamed.ScreenSource
import unnamed.SaveCityUseCase
import unnamed.SearchCitiesUseCase
import unnamed.OnboardingSearchState as SearchState
import unnamed.TextKey
import unnamed.TrackButtonClickUseCase
import unnamed.TrackImpressionUseCase
import unnamed.TrackPageViewUseCase
import unnamed.UiEvent
import unnamed.UiState
import unnamed.UiText

class OnboardingScreenViewModel(
    private val getPopularCitiesUseCase: GetPopularCitiesUseCase,
    private val searchCitiesUseCase: SearchCitiesUseCase,
    private val saveCityUseCase: SaveCityUseCase,
    private val connectionManager: ConnectionManager,
    private val appSettingsRepository: AppSettingsRepository,
    private val getAutoDetectedCityUseCase: GetAutoDetectedCityUseCase,
    private val trackButtonClickUseCase: TrackButtonClickUseCase,
    private val trackImpressionUseCase: TrackImpressionUseCase,
    private val trackPageViewUseCase: TrackPageViewUseCase,
) : ViewModel() {
    /**
     * Screen-level flags; showLocationRationale, showPermissionDenied and resetUiFlags keep the
     * rationale and permission-denied flags from both being true.
     */
    private val uiState = MutableStateFlow(UiState())
    val uiStateFlow: StateFlow<UiState> = uiState.asStateFlow()
    private val searchState = MutableStateFlow(SearchState())
    val searchStateFlow: StateFlow<SearchState> = searchState.asStateFlow()
    /**
     * A Channel created with no arguments has rendezvous capacity, so send suspends until a
     * collector takes the event, and receiveAsFlow hands each event to exactly one collector.
     */
    private val eventChannel = Channel<UiEvent>()
    val eventFlow: Flow<UiEvent> = eventChannel.receiveAsFlow()
    val settingsFlow: Flow<AppSettings> = appSettingsRepository.observeSettings()

    /**
     * Keeps the latest search coroutine so the next keystroke can cancel it before it writes
     * results.
     */
    private var pendingSearchJob: Job? = null
    /**
     * Set by openAppSettings and cleared by onPermissionResult, so the permission check runs once
     * for each trip to system settings.
     */
    private var awaitingPermissionResult: Boolean = false

    init {
        loadPopularCities()

        trackLocationPopupImpression()

        // The collection runs for the view model's lifetime because collect only returns when
        // viewModelScope is cancelled.
        viewModelScope.launch {
            awaitConnectionChanges()
        }
    }

    private fun ensureCitiesLoaded() {
        // An empty list, for example after starting offline, counts as not loaded and triggers
        // another fetch.
        if (searchState.value.popularCities.isNotEmpty()) return
        loadPopularCities()
    }

    private suspend fun awaitConnectionChanges() {
        // Every emission is handled the same regardless of its value; if the device is still
        // offline, loadPopularCities raises the banner again.
        connectionManager.connectionChanges().collect {
            hideNoConnection()

            loadPopularCities()
        }
    }

    private fun loadPopularCities() {
        // The offline check runs before any coroutine is launched, so the banner appears at once
        // and no request starts.
        if (!connectionManager.isConnected()) {
            showNoConnection()
            return
        }

        viewModelScope.launch {
            searchState.update { current -> current.copy(popularCities = getPopularCitiesUseCase()) }
        }
    }

    private fun requestAutoDetect(activity: Activity) {
        // Progress is shown before detection starts and is hidden first thing in
        // handleAutoDetectResult.
        showLoading()
        getAutoDetectedCityUseCase.detect(activity) { city ->
            handleAutoDetectResult(city)
        }
    }

    private fun handleAutoDetectResult(city: City?) {
        hideProgress()

        // A null city means detection failed: only the failure dialog is shown, and the permission
        // flags stay as they were.
        if (city == null) {
            showAutoDetectFailed()
            return
        }

        resetUiFlags()

        // Saving, tracking and navigating run in sequence, so the city is stored before the back
        // event is sent.
        viewModelScope.launch {
            saveCity(city)
            trackLocationPopupClick(
                popup = PopupSource.ONBOARDING_AUTO_DETECT,
                action = PopupAction.USE_MY_CURRENT_LOCATION
            )
            navigateBack()
        }


    }

    private fun showLocationRationale() {
        uiState.update { current ->
            current.copy(
                showLocationRationale = true,
                showPermissionDenied = false
            )
        }

        // Clearing the search makes the list fall back to the popular cities behind the rationale.
        clearSearch()
    }

    private fun clearSearch() {
        ensureCitiesLoaded()
        // Results are set to null, the same value a blank query produces in startSearch, rather
        // than an empty list.
        searchState.update { current -> current.copy(query = "", results = null) }
    }

    private fun showPermissionDenied() {
        uiState.update { current ->
            current.copy(
                showLocationRationale = false,
                showPermissionDenied = true
            )
        }
    }

    private fun retryLoading() {
        hideNoConnection()
        loadPopularCities()
    }

    private fun finishOnboarding() {
        viewModelScope.launch {
            trackPageView(ScreenSource.ONBOARDING)
            // The page view is recorded twice, once through the tracking use case and once through
            // Analytics.track; this handler neither navigates nor changes settings.
            Analytics.track(ScreenSource.ONBOARDING)
        }
    }

    private fun updateSearchQuery(query: String) {
        // The query is stored at once so the text field shows every keystroke, while the search
        // itself waits out the debounce.
        searchState.update { current -> current.copy(query = query) }

        startSearch(query)
    }

    private fun selectCityFromList(city: City) {
        resetUiFlags()
        // The city is marked as picked from the list before it is saved; the rest repeats
        // handleAutoDetectResult with a different popup source and action.
        city.select(type = CitySelectionType.SELECTED_TYPE_FROM_LIST)
        viewModelScope.launch {
            saveCity(city)
            trackLocationPopupClick(
                popup = PopupSource.ONBOARDING_MANUAL_CHOOSE,
                action = PopupAction.USE_CITY_LOCATION
            )
            navigateBack()
        }


    }

    private fun resetUiFlags() {
        uiState.update { current ->
            current.copy(
                showLocationRationale = false,
                showPermissionDenied = false
            )
        }
    }

    private fun hideSearchLoading() {
        searchState.update { current -> current.copy(isLoading = false) }
    }

    private fun hideProgress() {
        uiState.update { current -> current.copy(isLoading = false) }
    }

    private fun hidePermissionDialog() {
        uiState.update { current -> current.copy(showSettingsPrompt = false) }
    }

    private fun hideNoConnection() {
        uiState.update { current -> current.copy(showNoConnection = false) }
    }

    private fun emitNavigation(event: NavigationEvent) {
        // Launching lets non-suspending callers emit; the send waits in its coroutine until the
        // screen collects it.
        viewModelScope.launch { eventChannel.send(UiEvent.Navigate(event)) }
    }

    private fun navigateBack() = emitNavigation(BackNavigation)

    fun onEvent(event: OnboardingEvent) {
        // The when covers each event the dispatcher handles, and the activity is passed through
        // only for the handlers that need it.
        when (event) {
            is OnboardingEvent.ShowPermissionDenied -> showPermissionDenied()
            is OnboardingEvent.ShowSettingsPrompt -> showSettingsPrompt()
            is OnboardingEvent.HidePermissionDialog -> hidePermissionDialog()
            is OnboardingEvent.ShowLocationRationale -> showLocationRationale()
            is OnboardingEvent.ClearSearch -> clearSearch()
            is OnboardingEvent.RetryLoading -> retryLoading()
            is OnboardingEvent.FinishOnboarding -> finishOnboarding()
            is OnboardingEvent.OpenAppSettings -> openAppSettings(event.activity)
            is OnboardingEvent.UpdateSearchQuery -> updateSearchQuery(event.query)
            is OnboardingEvent.SelectCity -> selectCityFromList(event.city)
            is OnboardingEvent.RequestAutoDetect -> requestAutoDetect(event.activity)
        }
    }

    private fun openAppSettings(activity: Activity) {
        hidePermissionDialog()
        // The flag is set before leaving for settings so that onPermissionResult acts when the
        // user returns; it stays set even if startActivity throws.
        awaitingPermissionResult = true
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // A "package:" URI with this app's package name opens this app's own details page.
            data = Uri.parse("package:${activity.packageName}")
        }
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            ErrorReporter.log(e)
            Logger.report(e)
        }
    }

    private suspend fun saveCity(city: City) = saveCityUseCase.save(city)

    private fun startSearch(query: String) {
        // Typing "Ams" and then "Amst" within one second cancels the first job while it is still
        // in delay, so only "Amst" reaches searchCitiesUseCase.
        showSearchLoading()

        pendingSearchJob?.cancel()
        pendingSearchJob = viewModelScope.launch {
            // A blank query resets results to null, and ensureCitiesLoaded makes sure popular
            // cities are there to show instead.
            if (query.isBlank()) {
                ensureCitiesLoaded()
                updateSearchResults(null)
                hideSearchLoading()
            } else {
                // When offline, a non-blank query only hides the spinner and leaves the previous
                // results in place.
                if (connectionManager.isOffline()) {
                    hideSearchLoading()
                    return@launch
                }

                // Debounce typing before searching
                delay(1_000)
                val cities = searchCitiesUseCase.search(query)
                // If a newer keystroke cancelled this job during the search, this throws and the
                // stale results are never written.
                ensureActive()
                updateSearchResults(cities)

                hideSearchLoading()
            }
        }
    }

    private fun showAutoDetectFailed() {
        // Both dismiss and confirm only clear the dialog.
        showDialog(
            DialogState(
                title = UiText.Localized(TextKey.AUTO_DETECT_FAILED_TITLE),
                message = UiText.Localized(TextKey.AUTOMATIC_LOCATION_NOT_DETECTED),
                onDismiss = ::dismissDialog,
                onConfirm = ::dismissDialog
            )
        )
    }

    private fun showDialog(dialog: DialogState) {
        uiState.update { current ->
            current.copy(
                dialog = dialog
            )
        }
    }

    private fun showLoading() {
        uiState.update { current -> current.copy(isLoading = true) }
    }

    private fun showSettingsPrompt() {
        uiState.update { current -> current.copy(showSettingsPrompt = true) }
    }

    private fun showNoConnection() {
        uiState.update { current -> current.copy(showNoConnection = true) }
    }

    private fun showSearchLoading() {
        searchState.update { current -> current.copy(isLoading = true) }
    }

    // Analytics
    private suspend fun trackLocationPopupClick(popup: PopupSource, action: PopupAction) {
        // The screen is passed here as a name string, while the impression and page-view calls
        // pass the ScreenSource value itself.
        trackButtonClickUseCase.track(
            buttonName = action.label(),
            screen = ScreenSource.ONBOARDING.screenName(),
            popup = popup,
            type = ImpressionType.LOCATION_POPUP
        )
    }

    private fun trackLocationPopupImpression() {
        // Launched separately so that init is not held up by the tracking call.
        viewModelScope.launch {
            trackImpressionUseCase.track(
                buttonName = PopupAction.LOCATION_POPUP.label(),
                screen = ScreenSource.ONBOARDING,
                type = ImpressionType.LOCATION_POPUP
            )
        }
    }

    private suspend fun trackPageView(screen: ScreenSource) {
        trackPageViewUseCase.track(
            screen = screen,
            type = ImpressionType.LOCATION_POPUP
        )
    }

    // Data
    private fun updateSearchResults(cities: List<City>?) {
        // Null is used for a blank query and a list for a finished search.
        searchState.update { current -> current.copy(results = cities) }
    }

    fun updateAppSettings() {
        viewModelScope.launch {
            // Writes showOnboarding = false to the stored settings, which settingsFlow then
            // reports to observers.
            appSettingsRepository.update { settings ->
                settings.copy(showOnboarding = false)
            }
        }
    }

    private fun dismissDialog() {
        // Clearing the dialog field removes whichever dialog is showing.
        uiState.update { current -> current.copy(dialog = null) }
    }

    fun onPermissionResult(activity: Activity) {
        // Calls that are not preceded by openAppSettings return here, and clearing the flag first
        // means repeated calls cannot start detection twice.
        if (!awaitingPermissionResult) return
        awaitingPermissionResult = false

        val isGranted = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        // Only coarse location is checked; if it is still denied, nothing is shown or changed.
        if (isGranted) requestAutoDetect(activity)
    }
}
