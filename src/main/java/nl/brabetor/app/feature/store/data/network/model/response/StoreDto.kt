/*
 * Carries a store's detail record as read by Gson, nesting the logo as an ImageDto and online
 * flyers as FlyerFeedItemDto entries; website, about text, offer count and flyers may be null.
 */
package nl.brabetor.app.feature.store.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import nl.brabetor.app.core.data.network.model.response.ImageDto
import nl.brabetor.app.feature.flyer.data.network.model.response.FlyerFeedItemDto

/**
 * Kept from shrinking so each field keeps its name, since Gson binds it by reflection through its
 * SerializedName key.
 */
@Keep
data class StoreDto(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String = "",
    @SerializedName("logo_tn")
    val logoThumbnail: ImageDto,
    @SerializedName("website_url")
    val website: String?,
    @SerializedName("content")
    val aboutText: String?,
    @SerializedName("offers_count")
    val offersCount: Int?,
    @SerializedName("locations_count")
    val locationsCount: Int,
    @SerializedName("online_flyers")
    val onlineFlyers: List<FlyerFeedItemDto>?
)
