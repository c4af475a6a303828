/*
 * Maps one city object from a JSON response into Kotlin properties, using the JSON keys named in
 * @SerializedName, such as banner_tn and country_code. Province, the banner image and gps are
 * nullable, while id, name, countryCode, slug and the default, popular and spotlight flags are
 * non-null.
 */
package nl.brabetor.app.feature.location.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import nl.brabetor.app.core.data.network.model.response.ImageDto

@Keep
data class CityDto(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("province") val province: String?,
    @SerializedName("banner_tn") val bannerTn: ImageDto?,
    @SerializedName("country_code") val countryCode: String,
    @SerializedName("default") val default: Boolean,
    @SerializedName("gps") val gps: GpsDto?,
    @SerializedName("popular") val popular: Boolean,
    @SerializedName("slug") val slug: String,
    @SerializedName("spotlight") val spotlight: Boolean,
)
