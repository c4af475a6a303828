/*
 * Holds the state, events and dialogs of the location screens: the location dashboard with its
 * city list and search, the distance picker, and onboarding with its permission prompts and city
 * search. Events that need an Activity carry it, such as opening app settings or auto-detecting
 * the location. Resume is the only one that accepts a null Activity.
 */
package unnamed

import android.app.Activity

sealed interface LocationDashboardEvent {
    data object DismissDialog : LocationDashboardEvent
    data object HideLocationPopup : LocationDashboardEvent
    data object ShowLocationPopup : LocationDashboardEvent
    data object ClearSearch : LocationDashboardEvent
    /**
     * The activity is nullable here, unlike in OpenAppSettings and AutoDetect, so handlers must
     * allow a resume without one.
     */
    data class Resume(val activity: Activity?) : LocationDashboardEvent
    data class OpenAppSettings(val activity: Activity) : LocationDashboardEvent
    data class AutoDetect(val activity: Activity) : LocationDashboardEvent
    data class SelectCity(val city: City) : LocationDashboardEvent
    data class SearchQueryChanged(val query: String) : LocationDashboardEvent
}

sealed interface LocationDashboardNavigation {
    data object Done : LocationDashboardNavigation
}

/**
 * cities defaults to null rather than an empty list, which keeps "not loaded" distinct from "no
 * cities".
 */
data class LocationDashboardState(
    val settings: LocationSettings = LocationSettings(),
    val cities: List<City>? = null,
    val isLoading: Boolean = false,
    val dialog: DialogModel? = null,
    val showLocationPopup: Boolean = false,
)

/**
 * The dashboard's search is kept out of LocationDashboardState, so query changes do not copy the
 * settings and city list.
 */
data class CitySearchState(
    val searchQuery: String = "",
    val searchResults: List<City>? = null,
    val isSearchLoading: Boolean = false,
)

/**
 * A data class holding lambdas: two models are equal only if they hold the very same callback
 * instances.
 */
data class DialogModel(
    val title: UiText,
    val message: UiText,
    val onConfirmClick: () -> Unit,
    val onDismissClick: () -> Unit,
)

sealed interface DistancePickerEvent {
    /**
     * The distance arrives as an Int, while the picker's state keeps its selection as a City.
     */
    data class DistanceChanged(val distance: Int) : DistancePickerEvent
    data object SaveClicked : DistancePickerEvent
}

/**
 * The selection is held as a City and defaults to a plain City().
 */
data class DistancePickerUiState(val selectedDistance: City = City())

sealed interface OnboardingEvent {
    data object ShowPermissionDenied : OnboardingEvent
    data object ShowSettingsPrompt : OnboardingEvent
    data object HidePermissionDialog : OnboardingEvent
    data object ShowLocationRationale : OnboardingEvent
    data object ClearSearch : OnboardingEvent
    data object RetryLoading : OnboardingEvent
    data object FinishOnboarding : OnboardingEvent
    data class OpenAppSettings(val activity: Activity) : OnboardingEvent
    data class UpdateSearchQuery(val query: String) : OnboardingEvent
    data class SelectCity(val city: City) : OnboardingEvent
    data class RequestAutoDetect(val activity: Activity) : OnboardingEvent
}

/** The onboarding screen's city search (the main window's SearchState is another thing). */
data class OnboardingSearchState(
    val popularCities: List<City> = emptyList(),
    val query: String = "",
    val results: List<City>? = null,
    val isLoading: Boolean = false,
)
