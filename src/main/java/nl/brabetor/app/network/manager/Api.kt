package nl.brabetor.app.network.manager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import unnamed.BaseApplication
import unnamed.City

object Api {
    /** The backend's default city, for places outside the country or without coordinates. */
    @JvmField
    val appProps = AppProps()
}

class AppProps internal constructor() {
    @Volatile
    private var city: City? = null

    /** Asked once through the app's GetDefaultCityUseCase; while the backend cannot be reached the values are empty. */
    private fun city(): City? = city
        ?: runBlocking(Dispatchers.IO) { BaseApplication.container.start.getDefaultCityUseCase.execute() }?.also { city = it }

    fun getCity(): String = city()?.name.orEmpty()
    fun getSlug(): String = city()?.slug.orEmpty()
    fun getCountryCode(): String = city()?.countryCode.orEmpty()
    fun getDefaultLatitude(): Double = city()?.location?.lat ?: 0.0
    fun getDefaultLongitude(): Double = city()?.location?.lon ?: 0.0
}
