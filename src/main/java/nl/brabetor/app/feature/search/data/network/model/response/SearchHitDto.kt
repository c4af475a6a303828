/*
 * Gson fills this search hit from JSON with the keys "handle", "items" and "total".
 */
package nl.brabetor.app.feature.search.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import nl.brabetor.app.core.data.network.model.response.FeedItemDto

@Keep
data class SearchHitDto(
    @field:SerializedName("handle") val handle: String,
    @field:SerializedName("items") val items: List<FeedItemDto>,
    @field:SerializedName("total") val total: Int
)
