/*
 * Gson response model for an offer as it appears in a feed. It is a lighter shape than OfferDto: a
 * thumbnail and alt text instead of full images, a StoreDto instead of an OfferStoreDto, and flyer
 * and flyer page ids instead of a nested flyer object.
 */
package nl.brabetor.app.feature.offer.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import nl.brabetor.app.core.data.network.model.response.FeedItemDto
import nl.brabetor.app.core.data.network.model.response.ImageDto
import nl.brabetor.app.core.data.network.model.response.PeriodDto
import nl.brabetor.app.feature.store.data.network.model.response.StoreDto

/**
 * Extending FeedItemDto lets this offer sit in a list typed as feed items. Either flyer id may be
 * absent, so an offer need not point at a flyer page.
 */
@Keep
public data class OfferFeedItemDto(
    @SerializedName("id") public val id: Int,
    @SerializedName("image_alt_text") public val imageAltText: String?,
    @SerializedName("image_tn") public val imageThumbnail: ImageDto?,
    @SerializedName("normal_price") public val normalPrice: String?,
    @SerializedName("offer_price") public val offerPrice: String?,
    @SerializedName("slug") public val slug: String,
    @SerializedName("store") public val store: StoreDto,
    @SerializedName("sub_title") public val subTitle: String?,
    @SerializedName("valid_period") public val validPeriod: PeriodDto,
    @SerializedName("flyer_id") public val flyerId: Int?,
    @SerializedName("flyer_page_id") public val flyerPageId: Int?,
) : FeedItemDto()
