/*
 * Gson response model that pairs a server-reported total with the offer feed items read from the
 * "items" key.
 */
package nl.brabetor.app.feature.offer.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
public data class NestedOffersDto(
    @SerializedName("total") public val total: Int,
    @SerializedName("items") public val offers: List<OfferFeedItemDto>,
)
