/*
 * Describes one flyer entry in a feed as Gson reads it from JSON. It is a FeedItemDto subtype, and
 * its cover and period arrive as the shared ImageDto and PeriodDto objects.
 */
package nl.brabetor.app.feature.flyer.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import nl.brabetor.app.core.data.network.model.response.FeedItemDto
import nl.brabetor.app.core.data.network.model.response.ImageDto
import nl.brabetor.app.core.data.network.model.response.PeriodDto

/**
 * Several Kotlin names differ from their JSON keys, such as trackFlyerImpressions for
 * store_record_flyer_impressions and openInBrowser for in_webview, so match server fields by the
 * SerializedName value. Only the webp cover and clickOutUrl are nullable.
 */
@Keep
data class FlyerFeedItemDto(
    @SerializedName("id")
    val id: Int,

    @SerializedName("cover_tn")
    val coverThumbnail: ImageDto,

    @SerializedName("cover_tn_webp")
    val coverThumbnailWebp: ImageDto?,

    @SerializedName("in_newest")
    val inNewest: Boolean,

    @SerializedName("period")
    val period: PeriodDto,

    @SerializedName("popular")
    val popular: Boolean,

    @SerializedName("spotlight")
    val spotlight: Boolean,

    @SerializedName("store_id")
    val storeId: Int,

    @SerializedName("store_name")
    val storeName: String,

    @SerializedName("store_record_flyer_impressions")
    val trackFlyerImpressions: Boolean,

    @SerializedName("should_track_maid")
    val shouldTrackMaid: Boolean,

    @SerializedName("store_slug")
    val storeSlug: String,

    @SerializedName("webview_url")
    val clickOutUrl: String?,

    @SerializedName("in_webview")
    val openInBrowser: Boolean,
) : FeedItemDto()
