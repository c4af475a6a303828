package nl.brabetor.app.feature.flyer.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import nl.brabetor.app.core.data.network.model.response.PeriodDto

/** A flyer with its pages (hotspots included), share code and tracking pixels. */
@Keep
data class FlyerDto(
    @SerializedName("id") val id: Int,
    @SerializedName("store_id") val storeId: Int,
    @SerializedName("store_name") val storeName: String?,
    @SerializedName("category_id") val categoryId: Int?,
    @SerializedName("share_code") val shareCode: String?,
    @SerializedName("period") val period: PeriodDto?,
    @SerializedName("tracking_pixels") val trackingPixels: List<String>?,
    @SerializedName("pages") val pages: List<FlyerPageDto>?,
)
