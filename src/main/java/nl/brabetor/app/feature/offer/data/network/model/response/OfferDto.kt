package nl.brabetor.app.feature.offer.data.network.model.response

import androidx.annotation.Keep
import nl.brabetor.app.core.data.network.model.response.ImageDto
import nl.brabetor.app.core.data.network.model.response.PeriodDto
import nl.brabetor.app.feature.flyer.data.network.model.response.OfferFlyerDto
import nl.brabetor.app.feature.store.data.network.model.response.OfferStoreDto
import unnamed.qU0

@Keep
public data class OfferDto(
    @qU0("id") public val id: Int,
    @qU0("name") public val name: String,
    @qU0("description") public val description: String?,
    @qU0("image") public val image: ImageDto?,
    @qU0("image_tn") public val imageThumbnail: ImageDto?,
    @qU0("external_url") public val externalUrl: String?,
    @qU0("flyer") public val flyer: OfferFlyerDto?,
    @qU0("normal_price") public val normalPrice: String?,
    @qU0("offer_price") public val offerPrice: String?,
    @qU0("share_url") public val shareUrl: String?,
    @qU0("slug") public val slug: String,
    @qU0("store") public val store: OfferStoreDto,
    @qU0("sub_title") public val subTitle: String?,
    @qU0("valid_period") public val validPeriod: PeriodDto,
    @qU0("topic_name") public val topicName: String? = null,
)
