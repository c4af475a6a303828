/*
 * Holds one topic parsed by Gson as a subtype of FeedItemDto, so it can sit in lists of feed
 * items. Its offers, logo and name may be missing from the response and arrive as null.
 */
package nl.brabetor.app.feature.topic.data.network.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import nl.brabetor.app.core.data.network.model.response.FeedItemDto
import nl.brabetor.app.feature.offer.data.network.model.response.NestedOffersDto

@Keep
data class TopicDto(
    @SerializedName("id") val id: Int,

    @SerializedName("slug") val slug: String,

    @SerializedName("is_brand") val isBrand: Boolean,

    @SerializedName("offers") val offers: NestedOffersDto?,

    @SerializedName("logo") val logo: String?,
    @SerializedName("name") val name: String? = null,
) : FeedItemDto()
