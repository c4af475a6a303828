/*
 * Drives LoadingScreenViewModel through the splash and checks the settings it writes and the one
 * navigation it emits. splash creates the model, collects its navigation events into a list and
 * sends ScreenShown and the ad size. continueFrom waits for the FINISH stage, sends Continue and
 * expects exactly one navigation. The migration tests write the old app's preference files and
 * check that their values reach the new settings and that the files are deleted.
 */
package nl.brabetor.app.feature.loading

import android.content.Context
import backend.BackendServer
import java.io.File
import java.time.Instant
import androidx.lifecycle.SavedStateHandle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import nl.brabetor.app.core.di.StartModule
import nl.brabetor.app.feature.loading.presentation.viewmodel.LoadingScreenViewModel
import nl.brabetor.app.start.StartTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.City
import unnamed.HomeRoute
import unnamed.LoadingScreenEvent
import unnamed.LoadingScreenNavigation
import unnamed.LoadingStage
import unnamed.OnboardingRoute
import unnamed.SelectedType

/** The splash: migration, loading, the region check and where it leads. */
@RunWith(RobolectricTestRunner::class)
class SplashTest : StartTestBase() {
    /**
     * A getter, so each read gives the settings as they are now.
     */
    private val settings get() = container.appSettingsRepository.current()

    /** On a device the old app's files exist before the app starts; written here after it, a new module's helper reads them. */
    private val startedLater get() = StartModule(container)

    private fun splash(module: StartModule? = null): Pair<LoadingScreenViewModel, MutableList<LoadingScreenNavigation>> {
        // A module passed in creates the model with an empty SavedStateHandle; without one, the
        // base class's viewModel supplies it.
        val vm = module?.createViewModel(LoadingScreenViewModel::class.java, SavedStateHandle()) as LoadingScreenViewModel?
            ?: viewModel(LoadingScreenViewModel::class.java)
        val navigation = mutableListOf<LoadingScreenNavigation>()
        // Unconfined collection starts at once on the calling thread, so navigation emitted after
        // this line lands in the list.
        vm.events.onEach { navigation += it }.launchIn(CoroutineScope(Dispatchers.Unconfined))
        vm.handleEvent(LoadingScreenEvent.ScreenShown)
        // The ad container's size, 1080 by 1920, is reported up front.
        vm.handleEvent(LoadingScreenEvent.AdContainerMeasured(1080, 1920))
        return vm to navigation
    }

    private fun continueFrom(vm: LoadingScreenViewModel, navigation: List<LoadingScreenNavigation>): LoadingScreenNavigation {
        await("finished") { vm.uiState.value.stage == LoadingStage.FINISH }
        vm.handleEvent(LoadingScreenEvent.Continue)
        await("navigation") { navigation.isNotEmpty() }
        // single fails if more than one navigation was emitted.
        return navigation.single()
    }

    @Test
    fun firstStartWithoutARegionGoesToOnboarding() {
        val (vm, navigation) = splash()
        assertEquals(LoadingScreenNavigation.Destination(OnboardingRoute), continueFrom(vm, navigation))
        assertTrue(settings.isMigrated)
        assertTrue(events("page-view").any { it["page"] == "splash_screen" })
    }

    @Test
    fun laterStartWithARegionShowsThePromotionThenGoesHome() {
        // With isMigrated already true and a city set, the splash runs without migration and leads
        // home instead of to onboarding.
        runBlocking { container.appSettingsRepository.update { copy(isMigrated = true, cityState = City("Breda", countryCode = "NL")) } }
        val (vm, navigation) = splash()
        await("promotion") { vm.uiState.value.promotion != null }
        assertEquals("Follow your favourite stores", vm.uiState.value.promotion!!.title)
        assertEquals(LoadingScreenNavigation.Destination(HomeRoute), continueFrom(vm, navigation))
        // updatedAt later than the epoch shows the settings were written during this start.
        assertTrue(settings.updatedAt.isAfter(Instant.EPOCH))
    }

    @Test
    fun failedTranslationsStopTheSplashUntilTheBackendAnswers() {
        // The port is kept so the backend can be restarted at the same address the app uses.
        val port = server.port()
        server.stop()
        val (vm, _) = splash()
        // With the backend down, loading ends in STOP with forceLoading set.
        await("stopped") { vm.uiState.value.stage == LoadingStage.STOP && vm.uiState.value.forceLoading }
        server = BackendServer.start(port)
        setNetwork(false)
        // Switching the network off and on again reports a reconnect, after which loading must
        // reach FINISH and clear forceLoading.
        setNetwork(true)
        await("loaded after reconnect") { vm.uiState.value.stage == LoadingStage.FINISH }
        assertFalse(vm.uiState.value.forceLoading)
    }

    @Test
    fun oldAppPreferencesMoveIntoTheNewSettingsOnce() {
        // A token from the test backend, so the migrated user can be loaded with it afterwards.
        val token = runBlocking { container.api.login("demo@example.com", "demo1234").body()!!.token }
        // Writes the old main preferences: the tokens, the guest flag, city, country, range 15,
        // location as JSON and a selection type value.
        legacy("xyz.binomial.brabetor").edit().putString("USER_TOKEN", token).putString("USER_REFRESH_TOKEN", "r1")
            .putBoolean("USER_IS_GUEST", false).putString("CITY_NAME", "Helmond").putString("SLUG", "NL").putInt("RANGE", 15)
            .putString("LAT_LONG", """{"lat":51.48,"lon":5.66}""").putString("SELECTED_TYPE", "SELECTED_TYPE_AUTOMATISH").commit()
        // This flag in the old guides file is expected to leave guideFavouriteFlyers false after
        // migration.
        legacy("Guides").edit().putBoolean("gd_story", true).commit()
        legacy("Cache").edit().putString("app_uuid", "legacy-uuid").putLong("save_data_calendar", 1_700_000_000_000)
            .putString("FAVORITE_STORE_FLYER_END_DATETIME", "2024-05-01 10:00:00").commit()
        val (vm, navigation) = splash(startedLater)
        // Both the migration and loading the user profile with the moved token must finish.
        await("migrated") { settings.isMigrated && container.userSettingsRepository.current().firstName.isNotBlank() }
        with(settings) {
            // The range 15 and the JSON location carry over, and the old selection type value maps
            // to SELECTED_TYPE_AUTOMATIC.
            assertEquals(City("Helmond", null, unnamed.LatLng(51.48, 5.66), "NL", 15, SelectedType.SELECTED_TYPE_AUTOMATIC), city)
            assertEquals("legacy-uuid", appUuid)
            // save_data_calendar is read as epoch milliseconds.
            assertEquals(Instant.ofEpochMilli(1_700_000_000_000), saveDataCalendar)
            assertFalse(guideFavouriteFlyers)
            assertTrue(isUserLoggedIn)
            assertTrue(favoriteStoreFlyerEndDateTime.isAfter(Instant.EPOCH))
        }
        assertEquals(token, container.userSettingsRepository.current().token)
        assertEquals("Demi", container.userSettingsRepository.current().firstName)
        // Each of the three old preference files is deleted once moved.
        listOf("xyz.binomial.brabetor", "Guides", "Cache").forEach { assertFalse(it, prefsFile(it).exists()) }
        assertEquals(LoadingScreenNavigation.Destination(HomeRoute), continueFrom(vm, navigation))
    }

    @Test
    fun badLegacyDateOrChoiceFallsBackToTheDefault() {
        // An empty token and an unknown selection type.
        legacy("xyz.binomial.brabetor").edit().putString("USER_TOKEN", "").putString("CITY_NAME", "Breda")
            .putString("SELECTED_TYPE", "NO_SUCH_TYPE").commit()
        // The flyer end date is unparseable, and the review date uses a day/month layout.
        legacy("Cache").edit().putString("FAVORITE_STORE_FLYER_END_DATETIME", "yesterday-ish")
            .putString("FIRST_APP_OPEN_DATE_FOR_REVIEW", "12/03/2024").commit()
        // migrate is called directly, without the splash model.
        runBlocking { startedLater.appMigrationHelper.migrate() }
        // An unknown type falls back to SELECTED_TYPE_DEFAULT, and the missing range to 30.
        assertEquals(SelectedType.SELECTED_TYPE_DEFAULT, settings.city.selectionType)
        assertEquals(30, settings.city.distance)
        // An unparseable end date becomes the epoch, while the review start date still ends up
        // later than the epoch.
        assertEquals(Instant.EPOCH, settings.favoriteStoreFlyerEndDateTime)
        assertTrue(settings.reviewStartDate.isAfter(Instant.EPOCH))
        assertNotNull(settings.cityState)
        // An empty token leaves the user logged out.
        assertFalse(settings.isUserLoggedIn)
    }

    private fun legacy(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * SharedPreferences files lie in shared_prefs beside the files directory, inside the app's
     * data directory.
     */
    private fun prefsFile(name: String) = File(app.filesDir.parent, "shared_prefs/$name.xml")
}
