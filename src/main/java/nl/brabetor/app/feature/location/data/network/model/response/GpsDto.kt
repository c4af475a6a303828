/*
 * Gson-mapped latitude and longitude pair, kept intact by @Keep under shrinking.
 */
package nl.brabetor.app.feature.location.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class GpsDto(
    @SerializedName("lat") val lat: Double,
    @SerializedName("lon") val lon: Double
)
