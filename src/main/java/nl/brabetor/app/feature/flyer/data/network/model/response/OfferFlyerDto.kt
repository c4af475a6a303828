package nl.brabetor.app.feature.flyer.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/** The flyer an offer appears in. */
@Keep
data class OfferFlyerDto(
    @SerializedName("id") val id: Int,
    @SerializedName("page_id") val pageId: Int?
)
