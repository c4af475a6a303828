package nl.brabetor.app.feature.flyer.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/** Images laid over a flyer page, positioned relative to the page size. */
@Keep
data class OverlayDataDto(
    @SerializedName("page_width")
    val pageWidth: Int,
    @SerializedName("page_height")
    val pageHeight: Int,
    @SerializedName("items")
    val items: List<OverlayDto>,
)

@Keep
data class OverlayDto(
    @SerializedName("x")
    val x: Float,
    @SerializedName("y")
    val y: Float,
    @SerializedName("image")
    val image: String,
)
