/*
 * Callback adapter that lets the older screens fetch popular cities or search cities through the
 * app's coroutine network service. Both public calls hand a request lambda to load, which runs it
 * off the main thread and reports the result through a BaseCallback. One shared instance serves
 * all callers.
 */
package nl.brabetor.app.network.manager.request

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.brabetor.app.application.App
import nl.brabetor.app.core.data.network.BrabetorApi
import nl.brabetor.app.dataModel.modelCityes.Response
import nl.brabetor.app.feature.location.data.network.model.response.CityDto
import nl.brabetor.app.service.BaseCallback

/** Popular cities and city search for the older screens (the endpoints the Kotlin onboarding uses). */
class CitiesRequestManager private constructor() {

    fun getPopularLocations(activity: AppCompatActivity, callback: BaseCallback<Response>) =
        load(activity, callback) { getCities(popular = true) }

    fun getCitySearchResults(activity: AppCompatActivity, query: String, offset: Int, callback: BaseCallback<Response>) =
        load(activity, callback) { getCities(query = query, offset = offset) }

    /** Answers on the main thread while the activity lives; a failure gives onInvalidResponse. */
    private fun load(activity: AppCompatActivity, callback: BaseCallback<Response>, request: suspend BrabetorApi.() -> List<CityDto>) {
        // Tied to the activity's lifecycle scope, so the work is cancelled when the activity is
        // destroyed and no callback follows.
        activity.lifecycleScope.launch {
            // Any exception from the request becomes null, and onInvalidResponse is called for it.
            // An empty list still counts as success.
            val cities = withContext(Dispatchers.IO) { runCatching { App.getInstance().networkService.request() }.getOrNull() }
            // The status passed on is always 200, whatever the server answered.
            if (cities == null) callback.onInvalidResponse() else callback.onSuccess(Response().apply { addAll(cities) }, 200)
        }
    }

    companion object {
        /**
         * Created eagerly with the companion; getInstance returns this same object every time.
         */
        private val instance = CitiesRequestManager()

        @JvmStatic
        fun getInstance(): CitiesRequestManager = instance
    }
}
