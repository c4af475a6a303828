/*
 * Gson fills these fields from one store filter object, reading the "logo_tn" key into storeImage
 * as an ImageDto.
 */
package nl.brabetor.app.feature.topic.data.network.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import nl.brabetor.app.core.data.network.model.response.ImageDto

@Keep
data class StoreFilterDto(
    @SerializedName("type") val type: String,

    @SerializedName("id") val id: Int,

    @SerializedName("name") val name: String,

    @SerializedName("slug") val slug: String,

    @SerializedName("country") val country: String,

    @SerializedName("link") val link: String,

    @SerializedName("linkOffers") val linkOffers: String,

    @SerializedName("logo_tn") val storeImage: ImageDto,
)
