package unnamed

import nl.brabetor.app.feature.location.data.network.model.response.CityDto

data class LatLng(val lat: Double, val lon: Double)

/** How the chosen city was picked; the legacy app's AUTOMATISH names are migrated to the current ones. */
enum class SelectedType {
    SELECTED_TYPE_DEFAULT, SELECTED_TYPE_AUTOMATIC, SELECTED_TYPE_AUTOMATISH, SELECTED_TYPE_AUTOMATISH_OFF, SELECTED_TYPE_FROM_LIST
}

typealias CitySelectionType = SelectedType

/** The user's city as kept in the settings: the legacy app's `DefaultCity` is the same thing. */
data class City(
    val name: String = "",
    val province: String? = null,
    val location: LatLng? = null,
    val countryCode: String = "",
    /** Search radius around the city, in km. */
    val distance: Int = DEFAULT_DISTANCE,
    var selectionType: CitySelectionType = SelectedType.SELECTED_TYPE_DEFAULT,
    val id: Int = 0,
    val slug: String = "",
    /** The region the city belongs to (its country code when none is set). */
    val zone: String = "",
) {
    fun select(type: CitySelectionType) {
        selectionType = type
    }

    val regionCode: String get() = if (name.isBlank()) "" else zone.ifBlank { countryCode }

    companion object {
        const val DEFAULT_DISTANCE = 30
    }
}

typealias DefaultCity = City

data class LocationSettings(val city: City = City(), val zone: String = city.zone)

fun CityDto.toCity(): City = City(
    name = name, province = province, location = gps?.let { LatLng(it.lat, it.lon) }, countryCode = countryCode,
    id = id, slug = slug,
)

