/*
 * Drives OnboardingActivity through its place choices (skip, detection from a GPS fix, manual
 * search) and checks the city stored in app settings and whether the screen finishes into
 * MainActivity. The DeviceGeocoder shadow replaces Geocoder's lookup, so whatever address a test
 * sets is returned for any position. Permission answers and GPS fixes are fed through
 * Robolectric's shadows, and the place picker is reached as the latest dialog shown.
 */
package nl.brabetor.app.activity

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import nl.brabetor.app.R
import nl.brabetor.app.core.presentation.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.LatLng
import unnamed.SelectedType
import unnamed.Translator

/** The device's geocoding service: every position is at [addresses]. */
@Implements(Geocoder::class)
class DeviceGeocoder {
    /**
     * Coordinates and maxResults are ignored.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = addresses

    companion object {
        /**
         * A static field that nothing here resets, so each test relying on it sets it.
         */
        var addresses: List<Address> = emptyList()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceGeocoder::class])
class OnboardingActivityTest : LegacyTest() {
    private val perms = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
    private val city get() = container.appSettingsRepository.current().locationSettings.city
    private val locationManager get() = app.getSystemService(LocationManager::class.java)

    /**
     * setup() takes the activity through create, start and resume, so its views exist.
     */
    private fun start() = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
    private fun dialogView(id: Int): View = ShadowDialog.getLatestDialog().requireViewById(id)
    private fun assertWentOn(activity: OnboardingActivity) {
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    /** OK, then "use my location"; the user answers the permission question. */
    private fun autoDetect(granted: Boolean): OnboardingActivity {
        // Texts come first: without them OK opens no chooser, as the last test shows.
        loadTexts()
        val activity = start()
        activity.requireViewById<View>(R.id.okButton).performClick()
        dialogView(R.id.loc_auto).performClick()
        assertEquals(perms.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Granted in the shadow before the result arrives, so permission checks agree with the
        // result codes.
        if (granted) shadowOf(app).grantPermissions(*perms)
        val result = if (granted) PERMISSION_GRANTED else PERMISSION_DENIED
        // Robolectric does not answer permission requests itself, so the result is delivered by
        // hand.
        activity.onRequestPermissionsResult(99, perms, intArrayOf(result, result))
        return activity
    }

    private fun deviceAt(country: String, locality: String) {
        DeviceGeocoder.addresses = listOf(Address(Locale.ENGLISH).apply {
            countryCode = country
            this.locality = locality
        })
        // GPS is enabled so the activity can ask it for a fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    private fun gpsFix(lat: Double, lon: Double) {
        // A fix simulated before any listener is registered would reach no one, so the request is
        // awaited first.
        await("a GPS fix is asked for") { shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            time = System.currentTimeMillis()
        })
    }

    @Test
    fun skipGoesOnWithoutStoringAPlace() {
        val before = city
        val activity = start()
        activity.requireViewById<View>(R.id.skipButton).performClick()
        assertWentOn(activity)
        // The city stored before starting is compared, so a skip leaves any earlier choice in
        // place.
        assertEquals(before, city)
    }

    @Test
    fun autoDetectStoresTheCityTheGeocoderGives() {
        deviceAt("PT", "Lisbon")
        val activity = autoDetect(granted = true)
        // With permission granted, the screen stays open until a position arrives.
        assertFalse("onboarding waits for the location", activity.isFinishing)
        gpsFix(38.7223, -9.1393)
        await("city stored") { city.name == "Lisbon" }
        assertWentOn(activity)
        assertEquals(SelectedType.SELECTED_TYPE_AUTOMATIC, city.selectionType)
        assertEquals(LatLng(38.7223, -9.1393), city.location)
        assertEquals("PT", city.countryCode)
    }

    @Test
    fun aPositionOutsideTheCountryStoresTheDefaultCity() {
        deviceAt("NL", "Breda")
        val activity = autoDetect(granted = true)
        gpsFix(51.58, 4.77)
        // With the geocoder answering NL and Breda, the stored city is the default one.
        await("default city stored") { city.name == "Eindhoven" }
        assertWentOn(activity)
        assertEquals(SelectedType.SELECTED_TYPE_DEFAULT, city.selectionType)
        // The stored location is the default city's, not the fix at 51.58, 4.77.
        assertEquals(LatLng(51.4416, 5.4697), city.location)
    }

    @Test
    fun manualSearchListsMatchingCitiesAndStoresThePickedOne() {
        loadTexts()
        val activity = start()
        activity.requireViewById<View>(R.id.okButton).performClick()
        dialogView(R.id.loc_manual).performClick()
        val list = dialogView(R.id.locations_list) as RecyclerView
        // Before anything is typed, the list holds four popular cities under a visible title.
        await("popular cities") { list.adapter!!.itemCount == 4 }
        assertEquals(View.VISIBLE, dialogView(R.id.onboard_popular_title).visibility)
        (dialogView(R.id.loc_search) as EditText).setText("til")
        await("search results") { list.adapter!!.itemCount == 1 }
        assertEquals(View.GONE, dialogView(R.id.onboard_popular_title).visibility)
        // The list is measured and laid out by hand so that a view holder exists for position 0 to
        // click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("Tilburg", city.name)
        assertEquals(SelectedType.SELECTED_TYPE_FROM_LIST, city.selectionType)
        assertEquals(LatLng(51.5555, 5.0913), city.location)
        // Picking from the list also stores the region code.
        assertEquals("NL", container.appSettingsRepository.current().region.code)
        assertWentOn(activity)
    }

    @Test
    fun aDeniedPermissionOpensTheManualChooser() {
        val activity = autoDetect(granted = false)
        // A refusal falls back to the manual chooser and keeps the screen open.
        assertTrue(dialogView(R.id.loc_search).isShown)
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun withoutTextsOkOpensNoChooser() {
        // Translator.texts is global, so later tests load texts again before relying on them.
        Translator.texts = emptyMap()
        start().requireViewById<View>(R.id.okButton).performClick()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
