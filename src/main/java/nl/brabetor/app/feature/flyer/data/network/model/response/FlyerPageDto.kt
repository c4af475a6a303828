/*
 * Holds one flyer page as Gson reads it, tied to its flyer and store by id, with optional hotspot,
 * overlay and click-out data.
 */
package nl.brabetor.app.feature.flyer.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import nl.brabetor.app.core.data.network.model.response.ImageDto

/**
 * The large and thumbnail images are declared non-null, while their webp variants and all three
 * data blocks may be null.
 */
@Keep
data class FlyerPageDto(
    @SerializedName("id")
    val id: Int,

    @SerializedName("flyer_id")
    val flyerId: Int,

    @SerializedName("store_id")
    val storeId: Int,

    @SerializedName("hotspots")
    val hotspotData: HotspotDataDto?,

    @SerializedName("overlays")
    val overlayData: OverlayDataDto?,

    @SerializedName("click_out_buttons")
    val clickOutButtonData: ClickOutButtonDataDto?,

    @SerializedName("page_lrg")
    val pageLrg: ImageDto,

    @SerializedName("page_lrg_webp")
    val pageLrgWebp: ImageDto?,

    @SerializedName("page_tn")
    val pageTn: ImageDto,

    @SerializedName("page_tn_webp")
    val pageTnWebp: ImageDto?,
)
