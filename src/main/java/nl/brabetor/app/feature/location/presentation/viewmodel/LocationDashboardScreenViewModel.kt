/*
 * Drives a city-choice screen: it holds screen state and city-search state as two StateFlows, and
 * sends one-shot navigation through a Channel. UI events enter through onEvent and are routed to
 * private handlers that update those flows. A city chosen from the list or found by auto-detect
 * goes through saveCity, which stamps it with the zone from the current settings, saves it and
 * sends Done before the choice is tracked. At startup the popular cities are loaded, and they are
 * loaded again on each reconnect, while the location settings are mirrored into the screen state.
 * Opening the system app settings sets a flag that the next Resume uses to re-check location
 * permission.
 */
package nl.brabetor.app.feature.location.presentation.viewmodel

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import nl.brabetor.app.core.error.ErrorReporter
import timber.log.Timber
import unnamed.AppSettingsRepository
import unnamed.City
import unnamed.CitySearchState
import unnamed.CitySelectionType
import nl.brabetor.app.core.network.ConnectionManager
import unnamed.DialogModel
import unnamed.GetAutoDetectedCityUseCase
import unnamed.GetPopularCitiesUseCase
import unnamed.LocationDashboardEvent
import unnamed.LocationDashboardNavigation
import unnamed.LocationDashboardState
import unnamed.PageViewTracker
import unnamed.SaveCityUseCase
import unnamed.SearchCitiesUseCase
import unnamed.TrackButtonClickUseCase
import unnamed.TrackPageViewUseCase
import unnamed.TrackingButton
import unnamed.TrackingDestination
import unnamed.TrackingPage
import unnamed.TrackingReferrer
import unnamed.TranslationKey
import unnamed.UiText

class LocationDashboardScreenViewModel(
    private val connectionManager: ConnectionManager,
    private val appSettingsRepository: AppSettingsRepository,
    private val saveCityUseCase: SaveCityUseCase,
    private val getAutoDetectedCityUseCase: GetAutoDetectedCityUseCase,
    private val trackButtonClickUseCase: TrackButtonClickUseCase,
    private val getPopularCitiesUseCase: GetPopularCitiesUseCase,
    private val searchCitiesUseCase: SearchCitiesUseCase,
    private val trackPageViewUseCase: TrackPageViewUseCase
) : ViewModel() {
    // Backing state for the visible UI screen.
    private val screenState = MutableStateFlow(LocationDashboardState())
    // Read-only view of the screen state.
    val screenStateFlow = screenState.asStateFlow()

    // Backing state for the city search list.
    private val cityListState = MutableStateFlow(CitySearchState())
    // Read-only view of the city search state.
    val cityListStateFlow = cityListState.asStateFlow()

    // One-shot UI actions emitted by the ViewModel.
    private val navigationEvents = Channel<LocationDashboardNavigation>()
    // Public consumer for navigation actions.
    val navigationEventsFlow = navigationEvents.receiveAsFlow()

    // App settings stream from the repository.
    val settingsFlow = appSettingsRepository.observeSettings()

    /**
     * Holds the running search coroutine so that each new query can cancel the previous one; it is
     * null when no search has been started.
     */
    private var searchJob: Job? = null
    /**
     * Set to true only by openAppSettings and cleared by checkLocationPermission, so the
     * permission check runs once, on the first Resume after leaving for system settings.
     */
    private var awaitingSettingsReturn = false

    init {
        // The three tasks run as children of one coroutine. The first two get their own launch
        // because collectLatest on the settings flow suspends for as long as that flow lives, and
        // code placed after it would not run.
        viewModelScope.launch {
            launch {
                fetchPopularCities()
            }
            launch {
                // Each time the connection is restored, the popular-city list is fetched again and
                // replaces the one held in the screen state.
                connectionManager.connectionRestored().collect {
                    fetchPopularCities()
                }
            }
            // Only locationSettings is copied into the screen state. saveCity reads the zone from
            // it, so a city saved before the first emission gets the zone from the initial
            // LocationDashboardState.
            appSettingsRepository.observeSettings().collectLatest { settings ->
                screenState.update { current ->
                    current.copy(settings = settings.locationSettings)
                }
            }
        }
    }

    /**
     * Single entry point for the UI. Resume carries a nullable activity; without one, only the
     * page-view check runs.
     */
    fun onEvent(event: LocationDashboardEvent) {
        when (event) {
            LocationDashboardEvent.DismissDialog -> dismissDialog()
            LocationDashboardEvent.HideLocationPopup -> hideLocationPopup()
            LocationDashboardEvent.ShowLocationPopup -> showLocationPopup()
            is LocationDashboardEvent.Resume -> onResume(event.activity)
            is LocationDashboardEvent.OpenAppSettings -> openAppSettings(event.activity)
            is LocationDashboardEvent.AutoDetect -> requestAutoDetect(event.activity)
            is LocationDashboardEvent.SelectCity -> selectCity(event.city)
            LocationDashboardEvent.ClearSearch -> clearSearchQuery()
            is LocationDashboardEvent.SearchQueryChanged -> onSearchQueryChanged(event.query)
        }
    }

    /**
     * Turns off the auto-detect flag in the stored app settings.
     */
    fun disableAutoDetect() {
        // Only the repository is written here. The screen state picks up the change through the
        // settings collector started in init.
        viewModelScope.launch {
            appSettingsRepository.updateSettings { settings ->
                settings.copy(autoDetectEnabled = false)
            }
        }
    }

    private fun onResume(activity: Activity?) {
        activity?.let(::checkLocationPermission)
        // The cities page view is sent on resume only while the tracker reports it as pending.
        if (PageViewTracker.isPending(TrackingPage.CITIES)) {
            trackCitiesPageView()
        }
    }

    private fun openAppSettings(activity: Activity) {
        hideLocationPopup()
        // The flag is set before the launch attempt, so it stays set even if startActivity throws,
        // and the next Resume still runs the permission check.
        awaitingSettingsReturn = true
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // The "package:" URI points the app-details settings screen at this app's own package.
            data = Uri.parse("package:${activity.packageName}")
        }
        // A failure to open settings is logged and reported, not rethrown.
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            Timber.e(e)
            ErrorReporter.report(e)
        }
    }

    private fun checkLocationPermission(activity: Activity) {
        // Clearing the flag before the check keeps repeated resumes from starting detection again.
        // Only coarse location is checked; if it is granted, detection starts without another tap,
        // and if not, nothing happens.
        if (awaitingSettingsReturn.not()) return
        awaitingSettingsReturn = false
        val permissionGranted = activity.checkSelfPermission(
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        if (permissionGranted) {
            requestAutoDetect(activity)
        }
    }

    private fun requestAutoDetect(activity: Activity) {
        showLoading()
        // The loading indicator stays on until the callback arrives. A null city shows the failure
        // dialog; otherwise save and tracking run in a coroutine because both suspend.
        getAutoDetectedCityUseCase.detect(activity) { city ->
            hideLoading()
            if (city == null) {
                showAutoDetectFailed()
            } else {
                viewModelScope.launch {
                    saveCity(city)
                    trackAutoDetectChoice()
                }
            }
        }
    }

    private fun selectCity(city: City) {
        viewModelScope.launch {
            // The selection type is set on the caller's instance; saveCity then copies that
            // instance, so the mark is carried into the saved city.
            city.selectionType = CitySelectionType.SELECTED_TYPE_FROM_LIST
            saveCity(city)
            trackManualCityChoice()
        }
    }

    private fun clearSearchQuery() {
        // The results are set to null, the same value startSearch writes for a blank query.
        cityListState.update { current ->
            current.copy(
                searchQuery = "",
                searchResults = null
            )
        }
    }

    private fun showAutoDetectFailed() {
        // Confirm and dismiss both only clear the dialog.
        showDialog(
            DialogModel(
                title = UiText.FromKey(TranslationKey.AUTO_DETECT_FAILED_TITLE),
                message = UiText.FromKey(TranslationKey.AUTOMATIC_LOCATION_NOT_DETECTED),
                onConfirmClick = ::dismissDialog,
                onDismissClick = ::dismissDialog
            )
        )
    }

    private fun onSearchQueryChanged(query: String) {
        // The query is stored at once so the field follows typing, while the search itself is
        // delayed in startSearch.
        cityListState.update { current ->
            current.copy(searchQuery = query)
        }
        startSearch(query)
    }

    private suspend fun fetchPopularCities() {
        // The returned list overwrites any earlier one in the screen state.
        val cities = getPopularCitiesUseCase()
        screenState.update { current ->
            current.copy(cities = cities)
        }
    }

    private fun updateSearchResults(results: List<City>?) {
        cityListState.update { current ->
            current.copy(searchResults = results)
        }
    }

    private fun startSearch(query: String) {
        showSearchLoading()
        // Cancelling the previous job means only the latest query can write results. For example,
        // if "Bre" is typed and then "Breda" within a second, the first job is cancelled during
        // its delay and only "Breda" is searched.
        searchJob?.cancel()
        searchJob = null
        searchJob = viewModelScope.launch {
            if (query.isBlank()) {
                // A blank query clears the results without calling the search use case.
                updateSearchResults(null)
                hideSearchLoading()
                return@launch
            }
            // When offline, the loading indicator is turned off and the previous results are left
            // in place.
            if (connectionManager.isOffline()) {
                hideSearchLoading()
                return@launch
            }
            // Basic query debounce if the user is typing quickly.
            delay(1000)
            val results = searchCitiesUseCase(query)
            // If a newer query cancelled this job while searchCitiesUseCase was running, this
            // stops it before stale results overwrite the list.
            ensureActive()
            updateSearchResults(results)
            hideSearchLoading()
        }
    }

    private fun showLoading() {
        screenState.update { current ->
            current.copy(isLoading = true)
        }
    }

    private fun hideLoading() {
        screenState.update { current ->
            current.copy(isLoading = false)
        }
    }

    private fun showSearchLoading() {
        cityListState.update { current ->
            current.copy(isSearchLoading = true)
        }
    }

    private fun hideSearchLoading() {
        cityListState.update { current ->
            current.copy(isSearchLoading = false)
        }
    }

    private fun trackCitiesPageView() {
        viewModelScope.launch {
            trackPageViewUseCase(
                page = TrackingPage.CITIES,
                referrer = TrackingReferrer.LOCATION_POPUP
            )
            // The page is marked tracked only after the tracking call returns, so it stays pending
            // if that call throws.
            PageViewTracker.markTracked(TrackingPage.CITIES)
        }
    }

    private fun showDialog(dialog: DialogModel) {
        // Only one dialog is held at a time; a new one replaces the current one.
        screenState.update { current ->
            current.copy(dialog = dialog)
        }
    }

    private fun dismissDialog() {
        screenState.update { current ->
            current.copy(dialog = null)
        }
    }

    private fun showLocationPopup() {
        screenState.update { current ->
            current.copy(showLocationPopup = true)
        }
    }

    private fun hideLocationPopup() {
        screenState.update { current ->
            current.copy(showLocationPopup = false)
        }
    }

    private suspend fun sendNavigationDone() {
        // The channel is created with default (rendezvous) capacity, so send suspends until a
        // collector receives the event.
        navigationEvents.send(LocationDashboardNavigation.Done)
    }

    private suspend fun saveCity(city: City) {
        val current = screenState.value
        // The zone always comes from the current settings, replacing the city's own value. Because
        // callers track after this returns, tracking waits until Done has been received.
        val cityWithZone = city.copy(zone = current.settings.zone)
        saveCityUseCase(cityWithZone)
        sendNavigationDone()
    }

    private suspend fun trackAutoDetectChoice() {
        trackCityChoice(
            destination = TrackingDestination.CITIES_AUTO_DETECT,
            button = TrackingButton.USE_MY_CURRENT_LOCATION
        )
    }

    private suspend fun trackManualCityChoice() {
        trackCityChoice(
            destination = TrackingDestination.CITIES_MANUAL_LIST,
            button = TrackingButton.USE_CITY_LOCATION
        )
    }

    /**
     * Both choice paths report the CITIES page and the LOCATION_POPUP referrer; only the
     * destination and the button label differ.
     */
    private suspend fun trackCityChoice(destination: TrackingDestination, button: TrackingButton) {
        trackButtonClickUseCase(
            buttonText = button.label,
            currentPage = TrackingPage.CITIES.pageName,
            destinationPage = destination,
            referrer = TrackingReferrer.LOCATION_POPUP
        )
    }
}
