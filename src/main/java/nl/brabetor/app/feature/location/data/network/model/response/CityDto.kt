package nl.brabetor.app.feature.location.data.network.model.response

import androidx.annotation.Keep
import nl.brabetor.app.core.data.network.model.response.ImageDto
import unnamed.JsonKey

/**
 * Kept from shrinking so fields still match their JSON keys. Province, banner and gps may be null;
 * the other fields are required.
 */
@Keep
data class CityDto(
    @JsonKey("id") val id: Int,
    @JsonKey("name") val name: String,
    @JsonKey("province") val province: String?,
    @JsonKey("banner_tn") val bannerTn: ImageDto?,
    @JsonKey("country_code") val countryCode: String,
    @JsonKey("default") val default: Boolean,
    @JsonKey("gps") val gps: GpsDto?,
    @JsonKey("popular") val popular: Boolean,
    @JsonKey("slug") val slug: String,
    @JsonKey("spotlight") val spotlight: Boolean,
)
