/*
 * Robolectric tests for choosing a city: the onboarding view model's popular list, delayed search
 * and auto-detect, plus the location dashboard and distance picker. Each test creates view models
 * through the base class, waits on their state flows, and checks the stored result through
 * settings, which reads the current app settings on every access. locationActivity grants the
 * location permissions, enables the GPS provider and optionally sets a last known position before
 * building the activity that auto-detect receives.
 */
package nl.brabetor.app.feature.onboarding

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import nl.brabetor.app.feature.location.presentation.viewmodel.DistancePickerScreenViewModel
import nl.brabetor.app.feature.location.presentation.viewmodel.LocationDashboardScreenViewModel
import nl.brabetor.app.feature.onboarding.presentation.viewmodel.OnboardingScreenViewModel
import nl.brabetor.app.start.StartTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.DistancePickerEvent
import unnamed.LocationDashboardEvent
import unnamed.OnboardingEvent
import unnamed.SelectedType
import unnamed.TranslationKey
import unnamed.UiText

/** Choosing the city: onboarding's list, search and auto-detect, and the location screen's distance. */
@RunWith(RobolectricTestRunner::class)
class CityChoiceTest : StartTestBase() {
    /**
     * Creates a new onboarding view model on every call.
     */
    private fun onboarding() = viewModel(OnboardingScreenViewModel::class.java)
    /**
     * A getter, so each access reads the latest stored settings rather than a snapshot.
     */
    private val settings get() = container.appSettingsRepository.current()

    @Test
    fun typingPartOfANameListsTheCityAndPickingItSavesIt() {
        val vm = onboarding()
        // The initial load must finish first, so later state changes come from the search alone.
        await("popular cities") { vm.searchStateFlow.value.popularCities.isNotEmpty() }
        vm.onEvent(OnboardingEvent.UpdateSearchQuery("tilb"))
        await("search results") { vm.searchStateFlow.value.results != null }
        // single() fails unless "tilb" matches exactly one city.
        val tilburg = vm.searchStateFlow.value.results!!.single()
        assertEquals("Tilburg", tilburg.name)
        vm.onEvent(OnboardingEvent.SelectCity(tilburg))
        await("city saved") { settings.city.name == "Tilburg" }
        // The region code is stored with the city, and SELECTED_TYPE_FROM_LIST marks a city picked
        // from the list rather than detected.
        assertEquals("NL", settings.region.code)
        assertEquals(SelectedType.SELECTED_TYPE_FROM_LIST, settings.city.selectionType)
    }

    @Test
    fun blankQueryShowsThePopularCities() {
        val vm = onboarding()
        await("popular cities") { vm.searchStateFlow.value.popularCities.isNotEmpty() }
        // The backend's popular cities are expected in exactly this order.
        assertEquals(listOf("Breda", "Eindhoven", "Tilburg", "'s-Hertogenbosch"), vm.searchStateFlow.value.popularCities.map { it.name })
        vm.onEvent(OnboardingEvent.UpdateSearchQuery("utr"))
        await("results") { vm.searchStateFlow.value.results != null }
        // A whitespace-only query counts as blank: loading must stop and results must return to
        // null.
        vm.onEvent(OnboardingEvent.UpdateSearchQuery("  "))
        await("cleared") { !vm.searchStateFlow.value.isLoading }
        assertNull(vm.searchStateFlow.value.results)
    }

    @Test
    fun searchWaitsForTypingToStopAndDropsStaleQueries() {
        val vm = onboarding()
        await("popular cities") { vm.searchStateFlow.value.popularCities.isNotEmpty() }
        val seen = mutableListOf<List<String>?>()
        val scope = CoroutineScope(Dispatchers.Unconfined)
        vm.searchStateFlow.onEach { s -> seen += s.results?.map { it.name } }.launchIn(scope)
        // The queries are 600 apart, shorter than the quiet period the search waits for. So "bre"
        // must never be searched, and only "helm" is.
        vm.onEvent(OnboardingEvent.UpdateSearchQuery("bre"))
        idle(600)
        vm.onEvent(OnboardingEvent.UpdateSearchQuery("helm"))
        idle(600)
        // Only 600 has passed since "helm", so no results may exist yet.
        assertNull("no search before a second of quiet", vm.searchStateFlow.value.results)
        await("results") { vm.searchStateFlow.value.results != null }
        scope.cancel()
        assertEquals(listOf("Helmond"), vm.searchStateFlow.value.results!!.map { it.name })
        // seen holds every emitted results value; a ["Breda"] entry would mean the first query's
        // search completed and wrote its results.
        assertFalse("the stale query never wrote results", seen.any { it == listOf("Breda") })
    }

    @Test
    fun offlineShowsNoConnectionUntilOnlineAgain() {
        // The network is off before the view model is created, so its initial load fails.
        setNetwork(false)
        val vm = onboarding()
        await("no connection") { vm.uiStateFlow.value.showNoConnection }
        assertTrue(vm.searchStateFlow.value.popularCities.isEmpty())
        // Coming back online must reload the popular cities and clear the no-connection flag
        // without any new event.
        setNetwork(true)
        await("popular cities") { vm.searchStateFlow.value.popularCities.isNotEmpty() }
        assertFalse(vm.uiStateFlow.value.showNoConnection)
    }

    @Test
    fun autoDetectPicksTheCityNearTheDevice() {
        // The test expects this last known GPS position to resolve to Tilburg.
        val activity = locationActivity(Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.56; longitude = 5.08; time = 1 })
        val vm = onboarding()
        vm.onEvent(OnboardingEvent.RequestAutoDetect(activity))
        await("city detected") { settings.city.name == "Tilburg" }
        assertEquals(SelectedType.SELECTED_TYPE_AUTOMATIC, settings.city.selectionType)
        assertFalse(vm.uiStateFlow.value.isLoading)
    }

    @Test
    fun autoDetectWithoutAPositionShowsTheFailedDialog() {
        val vm = onboarding()
        // With no last known position, detection has nothing to look up.
        vm.onEvent(OnboardingEvent.RequestAutoDetect(locationActivity(null)))
        await("dialog") { vm.uiStateFlow.value.dialog != null }
        assertEquals(UiText.Localized(TranslationKey.AUTO_DETECT_FAILED_TITLE), vm.uiStateFlow.value.dialog!!.title)
        // No region is stored when detection fails.
        assertEquals("", settings.region.code)
        // Confirming must clear the dialog from state immediately.
        vm.uiStateFlow.value.dialog!!.onConfirm()
        assertNull(vm.uiStateFlow.value.dialog)
    }

    @Test
    fun locationScreenPicksACityAndKeepsTheChosenDistance() {
        val location = viewModel(LocationDashboardScreenViewModel::class.java)
        val done = mutableListOf<Any>()
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // Records navigation events; selecting a city must emit one once the choice is handled.
        location.navigationEventsFlow.onEach { done += it }.launchIn(scope)
        await("popular cities") { !location.screenStateFlow.value.cities.isNullOrEmpty() }
        location.onEvent(LocationDashboardEvent.SelectCity(location.screenStateFlow.value.cities!!.first { it.name == "Breda" }))
        await("done") { done.isNotEmpty() }
        scope.cancel()
        val picker = viewModel(DistancePickerScreenViewModel::class.java)
        // A new picker starts from the stored city, so it must see the Breda saved through the
        // dashboard.
        await("current city") { picker.state.value.selectedDistance.name == "Breda" }
        // The new distance stays in the picker's state until SaveClicked writes it to settings.
        picker.onEvent(DistancePickerEvent.DistanceChanged(10))
        picker.onEvent(DistancePickerEvent.SaveClicked)
        await("distance saved") { settings.city.distance == 10 }
        // A second picker reading 10 shows the distance was persisted, not just held by the first
        // instance.
        val reopened = viewModel(DistancePickerScreenViewModel::class.java)
        await("kept") { reopened.state.value.selectedDistance.distance == 10 }
        assertEquals("Breda", settings.city.name)
        // Picking from the dashboard also stores the city's location.
        assertNotNull(settings.city.location)
    }

    /**
     * Permissions and provider state are set on the application and its LocationManager before the
     * activity is built. With a null position, GPS is enabled but has no last known location.
     */
    private fun locationActivity(position: Location?): ComponentActivity {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)!!
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        if (position != null) shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, position)
        return Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }
}
