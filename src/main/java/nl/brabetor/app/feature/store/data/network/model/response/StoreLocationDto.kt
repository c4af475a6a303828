/*
 * Describes one store location parsed by Gson: a nested StoreAddressDto and GpsDto, an id that
 * defaults to 0 and an optional distance that defaults to null.
 */
package nl.brabetor.app.feature.store.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import nl.brabetor.app.core.data.network.model.response.FeedItemDto
import nl.brabetor.app.feature.location.data.network.model.response.GpsDto

@Keep
data class StoreLocationDto(
    @SerializedName("address")
    val address: StoreAddressDto,
    @SerializedName("gps")
    val gps: GpsDto,
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("distance")
    val distance: Double? = null,
) : FeedItemDto()
