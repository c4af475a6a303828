/*
 * Gson response model for one offer's full detail, with nested image, flyer, store and
 * validity-period objects. @Keep stops code shrinking from stripping or renaming the class and its
 * fields, so Gson's reflection still finds them. @SerializedName maps the snake_case JSON keys to
 * the Kotlin property names.
 */
package nl.brabetor.app.feature.offer.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import nl.brabetor.app.core.data.network.model.response.ImageDto
import nl.brabetor.app.core.data.network.model.response.PeriodDto
import nl.brabetor.app.feature.flyer.data.network.model.response.OfferFlyerDto
import nl.brabetor.app.feature.store.data.network.model.response.OfferStoreDto

/**
 * Gson fills these fields by reflection rather than through this constructor, so the topicName
 * default of null applies only when Kotlin code builds the object. Both prices are kept as
 * unparsed strings.
 */
@Keep
public data class OfferDto(
    @SerializedName("id") public val id: Int,
    @SerializedName("name") public val name: String,
    @SerializedName("description") public val description: String?,
    @SerializedName("image") public val image: ImageDto?,
    @SerializedName("image_tn") public val imageThumbnail: ImageDto?,
    @SerializedName("external_url") public val externalUrl: String?,
    @SerializedName("flyer") public val flyer: OfferFlyerDto?,
    @SerializedName("normal_price") public val normalPrice: String?,
    @SerializedName("offer_price") public val offerPrice: String?,
    @SerializedName("share_url") public val shareUrl: String?,
    @SerializedName("slug") public val slug: String,
    @SerializedName("store") public val store: OfferStoreDto,
    @SerializedName("sub_title") public val subTitle: String?,
    @SerializedName("valid_period") public val validPeriod: PeriodDto,
    @SerializedName("topic_name") public val topicName: String? = null,
)
