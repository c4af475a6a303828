package nl.brabetor.app.feature.offer.data.network.model.response

import androidx.annotation.Keep
import nl.brabetor.app.core.data.network.model.response.FeedItemDto
import nl.brabetor.app.core.data.network.model.response.ImageDto
import nl.brabetor.app.core.data.network.model.response.PeriodDto
import nl.brabetor.app.feature.store.data.network.model.response.StoreDto
import unnamed.qU0

@Keep
public data class OfferFeedItemDto(
    @qU0("id") public val id: Int,
    @qU0("image_alt_text") public val imageAltText: String?,
    @qU0("image_tn") public val imageThumbnail: ImageDto?,
    @qU0("normal_price") public val normalPrice: String?,
    @qU0("offer_price") public val offerPrice: String?,
    @qU0("slug") public val slug: String,
    @qU0("store") public val store: StoreDto,
    @qU0("sub_title") public val subTitle: String?,
    @qU0("valid_period") public val validPeriod: PeriodDto,
    @qU0("flyer_id") public val flyerId: Int?,
    @qU0("flyer_page_id") public val flyerPageId: Int?,
) : FeedItemDto()
