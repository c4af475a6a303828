package nl.brabetor.app.feature.flyer.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/** The hotspots of a flyer page: areas that open an offer, relative to the page size. */
@Keep
data class HotspotDataDto(
    @SerializedName("page_width")
    val pageWidth: Int,
    @SerializedName("page_height")
    val pageHeight: Int,
    @SerializedName("items")
    val items: List<HotspotDto>,
)

@Keep
data class HotspotDto(
    @SerializedName("offer_id")
    val offerId: Int,
    @SerializedName("x")
    val x: Float,
    @SerializedName("y")
    val y: Float,
    @SerializedName("width")
    val width: Float,
    @SerializedName("height")
    val height: Float,
)
