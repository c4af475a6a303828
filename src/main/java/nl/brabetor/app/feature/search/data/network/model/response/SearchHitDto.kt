package nl.brabetor.app.feature.search.data.network.model.response

import androidx.annotation.Keep
import nl.brabetor.app.core.data.network.model.response.FeedItemDto
import unnamed.qU0

/**
 * Keep stops shrinking from removing or renaming this class and its fields.
 */
@Keep
data class SearchHitDto(
    @field:qU0("handle") val handle: String,
    @field:qU0("items") val items: List<FeedItemDto>,
    @field:qU0("total") val total: Int
)
