package nl.brabetor.app.settings

import android.content.Context
import kotlinx.coroutines.runBlocking
import nl.brabetor.app.dataModel.LocationPointModel
import nl.brabetor.app.dataModel.ModelLocationSettings
import unnamed.AppSettingsRepository
import unnamed.BaseApplication
import unnamed.City
import unnamed.LatLng

/** The older screens' location settings: the app's own city setting. */
class SettingsLocation private constructor(private val settings: AppSettingsRepository) {

    private val city: City get() = settings.current().cityState ?: City()

    fun getLocationSettings(): ModelLocationSettings = ModelLocationSettings().apply {
        selectType = city.selectionType
        cityName = city.name
        slug = city.slug
        countryCode = city.countryCode
        latLon = city.location?.let { LocationPointModel(it.lat, it.lon) }
    }

    /** Stores the place (through the app's SaveCityUseCase) before returning, so the next screen finds it. */
    fun saveLocationSettings(model: ModelLocationSettings) {
        val place = City(
            name = model.cityName.orEmpty(), location = model.latLon?.let { LatLng(it.lat, it.lon) },
            countryCode = model.countryCode.orEmpty(), distance = settings.current().cityState?.distance ?: City.DEFAULT_DISTANCE,
            selectionType = model.selectType, slug = model.slug.orEmpty(),
        )
        runBlocking { BaseApplication.container.start.saveCityUseCase(place) }
    }

    /** The chosen place as query parameters ("&lat=..&lon=..&distance=.."), "" when none is chosen. */
    fun getLocationFilter(): String = city.location?.let { "&lat=${it.lat}&lon=${it.lon}&distance=${city.distance}" } ?: ""

    companion object {
        @JvmStatic
        fun getInstance(context: Context): SettingsLocation = SettingsLocation(BaseApplication.container.appSettingsRepository)
    }
}
