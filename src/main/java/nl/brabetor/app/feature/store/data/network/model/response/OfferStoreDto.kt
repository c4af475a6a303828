/*
 * Holds the store attached to an offer, as read from JSON by Gson; the logo thumbnail object may
 * be absent.
 */
package nl.brabetor.app.feature.store.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import nl.brabetor.app.core.data.network.model.response.ImageDto

@Keep
data class OfferStoreDto(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("logo_tn")
    val logoThumbnailUrl: ImageDto?
)
