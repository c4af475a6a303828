/*
 * Lets the user choose a city during onboarding and later change city and search distance. Both
 * screens request coarse and fine location together, search cities through their view models, list
 * results with CityList, and re-check permission state on every resume. Onboarding finishes only
 * on a Navigate event, running its finishing steps before onDone. The location dashboard calls
 * onDone on any navigation event. Distance picking is a separate view model, whose choice is held
 * until Save is tapped.
 */
package nl.brabetor.app.feature.onboarding.presentation.screen

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import nl.brabetor.app.feature.loading.presentation.screen.PlainColumn
import nl.brabetor.app.feature.loading.presentation.screen.PlainDialog
import nl.brabetor.app.feature.loading.presentation.screen.findActivity
import nl.brabetor.app.feature.location.presentation.viewmodel.DistancePickerScreenViewModel
import nl.brabetor.app.feature.location.presentation.viewmodel.LocationDashboardScreenViewModel
import nl.brabetor.app.feature.onboarding.presentation.viewmodel.OnboardingScreenViewModel
import unnamed.City
import unnamed.DialogState
import unnamed.DistancePickerEvent
import unnamed.LocationDashboardEvent
import unnamed.OnboardingEvent
import unnamed.UiEvent

/**
 * Requested together. Granting either one, approximate location included, counts as granted in
 * both result callbacks.
 */
private val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

/**
 * Shows the name and province joined by ", ", leaving out whichever is null. A city with no
 * province shows only its name.
 */
@Composable
private fun CityList(cities: List<City>, onSelect: (City) -> Unit) = cities.forEach { city ->
    OutlinedButton(onClick = { onSelect(city) }) { Text(listOfNotNull(city.name, city.province).joinToString(", ")) }
}

@Composable
fun OnboardingScreen(viewModel: OnboardingScreenViewModel, onDone: () -> Unit) {
    val ui by viewModel.uiStateFlow.collectAsStateWithLifecycle()
    val search by viewModel.searchStateFlow.collectAsStateWithLifecycle()
    // Without an Activity, nothing renders.
    val activity = LocalContext.current.findActivity() ?: return
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        when {
            // Any granted permission starts auto-detection.
            result.values.any { it } -> viewModel.onEvent(OnboardingEvent.RequestAutoDetect(activity))
            // The system asks for a rationale, so the explanation text is shown instead.
            LOCATION_PERMISSIONS.any { activity.shouldShowRequestPermissionRationale(it) } -> viewModel.onEvent(OnboardingEvent.ShowLocationRationale)
            // A denial with no rationale while the denied message is already showing moves on to
            // the settings prompt. A first denial of that kind only shows the denied message.
            ui.showPermissionDenied -> viewModel.onEvent(OnboardingEvent.ShowSettingsPrompt)
            else -> viewModel.onEvent(OnboardingEvent.ShowPermissionDenied)
        }
    }
    LaunchedEffect(Unit) {
        // Events other than Navigate are ignored.
        viewModel.eventFlow.collect { event ->
            if (event is UiEvent.Navigate) {
                // Order is kept: finish onboarding, update the app settings, then leave through
                // onDone.
                viewModel.onEvent(OnboardingEvent.FinishOnboarding)
                viewModel.updateAppSettings()
                onDone()
            }
        }
    }
    // Runs on every resume, such as a return from the app settings, so the view model can act on a
    // permission change.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.onPermissionResult(activity) }
    PlainColumn {
        Text("Choose your city")
        if (ui.showNoConnection) {
            Text("No internet connection")
            Button(onClick = { viewModel.onEvent(OnboardingEvent.RetryLoading) }) { Text("Try again") }
        }
        // Always asks the system, and the result callback above picks the follow-up.
        Button(onClick = { permission.launch(LOCATION_PERMISSIONS) }) { Text("Use my current location") }
        if (ui.isLoading) Text("Detecting your location…")
        if (ui.showLocationRationale) Text("Your location is used to show the flyers of stores near you.")
        if (ui.showPermissionDenied) Text("Location permission was denied.")
        // The settings prompt lets the user open app settings or hide the prompt.
        if (ui.showSettingsPrompt) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { viewModel.onEvent(OnboardingEvent.OpenAppSettings(activity)) }) { Text("Open settings") }
            OutlinedButton(onClick = { viewModel.onEvent(OnboardingEvent.HidePermissionDialog) }) { Text("Not now") }
        }
        OutlinedTextField(
            search.query, { viewModel.onEvent(OnboardingEvent.UpdateSearchQuery(it)) },
            Modifier.testTag("citySearch"), label = { Text("Search a city") },
        )
        // Clear appears only when the query is not empty.
        if (search.query.isNotEmpty()) Button(onClick = { viewModel.onEvent(OnboardingEvent.ClearSearch) }) { Text("Clear") }
        if (search.isLoading) Text("Searching…")
        val results = search.results
        // Null results mean no search is active, so popular cities are listed. An empty list means
        // a search found nothing and shows "No cities found", while CityList renders no rows.
        if (results == null) Text("Popular cities") else if (results.isEmpty()) Text("No cities found")
        CityList(results ?: search.popularCities) { viewModel.onEvent(OnboardingEvent.SelectCity(it)) }
    }
    // The view model's dialog is shown outside the column.
    PlainDialog(ui.dialog)
}

/**
 * The distance choices, in km, offered as buttons.
 */
private val DISTANCES = listOf(5, 10, 20, 30, 50)

@Composable
fun LocationScreen(viewModel: LocationDashboardScreenViewModel, distance: DistancePickerScreenViewModel, onDone: () -> Unit) {
    val state by viewModel.screenStateFlow.collectAsStateWithLifecycle()
    val search by viewModel.cityListStateFlow.collectAsStateWithLifecycle()
    val picked by distance.state.collectAsStateWithLifecycle()
    val activity = LocalContext.current.findActivity() ?: return
    // Any granted permission starts auto-detection. Otherwise the popup pointing to the settings
    // is shown.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) viewModel.onEvent(LocationDashboardEvent.AutoDetect(activity))
        else viewModel.onEvent(LocationDashboardEvent.ShowLocationPopup)
    }
    // Every navigation event ends the screen, whatever it carries.
    LaunchedEffect(Unit) { viewModel.navigationEventsFlow.collect { onDone() } }
    // Resume goes out on each resume, with the activity, so the view model can re-check
    // permission.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.onEvent(LocationDashboardEvent.Resume(activity)) }
    PlainColumn {
        // A blank city name shows as "none".
        Text("Your city: ${state.settings.city.name.ifBlank { "none" }}")
        Button(onClick = { permission.launch(LOCATION_PERMISSIONS) }) { Text("Use my current location") }
        if (state.isLoading) Text("Detecting your location…")
        if (state.showLocationPopup) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { viewModel.onEvent(LocationDashboardEvent.OpenAppSettings(activity)) }) { Text("Allow location in settings") }
            OutlinedButton(onClick = { viewModel.onEvent(LocationDashboardEvent.HideLocationPopup) }) { Text("Not now") }
        }
        // The shown distance is the picker's current pick. Buttons change it through
        // DistanceChanged, and saving is the separate SaveClicked event.
        Text("Distance: ${picked.selectedDistance.distance} km")
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            DISTANCES.forEach { km ->
                OutlinedButton(onClick = { distance.onEvent(DistancePickerEvent.DistanceChanged(km)) }) { Text("$km km") }
            }
        }
        Button(onClick = { distance.onEvent(DistancePickerEvent.SaveClicked) }) { Text("Save distance") }
        OutlinedTextField(
            search.searchQuery, { viewModel.onEvent(LocationDashboardEvent.SearchQueryChanged(it)) },
            Modifier.testTag("citySearch"), label = { Text("Search a city") },
        )
        if (search.searchQuery.isNotEmpty()) Button(onClick = { viewModel.onEvent(LocationDashboardEvent.ClearSearch) }) { Text("Clear") }
        if (search.isSearchLoading) Text("Searching…")
        // Search results when present. Otherwise the dashboard's cities, or an empty list when
        // those are null too.
        CityList(search.searchResults ?: state.cities.orEmpty()) { viewModel.onEvent(LocationDashboardEvent.SelectCity(it)) }
    }
    // Only the title, message, confirm and dismiss callbacks are passed through to PlainDialog.
    state.dialog?.let { PlainDialog(DialogState(it.title, it.message, onConfirm = it.onConfirmClick, onDismiss = it.onDismissClick)) }
}
