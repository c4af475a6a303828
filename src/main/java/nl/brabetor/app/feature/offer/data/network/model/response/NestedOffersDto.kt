package nl.brabetor.app.feature.offer.data.network.model.response

import androidx.annotation.Keep
import unnamed.qU0

/**
 * Nothing here checks that total matches offers.size.
 */
@Keep
public data class NestedOffersDto(
    @qU0("total") public val total: Int,
    @qU0("items") public val offers: List<OfferFeedItemDto>,
)
