package nl.brabetor.app.network.manager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import nl.brabetor.app.application.App
import nl.brabetor.app.feature.location.data.network.model.response.CityDto

object Api {
    /** The backend's default city, for places outside the country or without coordinates. */
    @JvmField
    val appProps = AppProps()
}

class AppProps internal constructor() {
    @Volatile
    private var city: CityDto? = null

    /** Asked from the backend once; while it cannot be reached the values are empty. */
    private fun city(): CityDto? = city ?: runBlocking(Dispatchers.IO) {
        runCatching { App.getInstance().networkService.getDefaultCity() }.getOrNull()
    }?.also { city = it }

    fun getCity(): String = city()?.name.orEmpty()
    fun getSlug(): String = city()?.slug.orEmpty()
    fun getDefaultLatitude(): Double = city()?.gps?.lat ?: 0.0
    fun getDefaultLongitude(): Double = city()?.gps?.lon ?: 0.0
}
