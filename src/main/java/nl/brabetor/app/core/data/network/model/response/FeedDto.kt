/*
 * Holds one page of a feed from a JSON response. The typed items go with paging data. Offset and
 * pageSize mark where the page sits within total. ScrollId may be null, and the display fields may
 * be null too: title, icon, iconBackground, discoverAlias and sortStrategyAlias.
 */
package nl.brabetor.app.core.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class FeedDto(
    @SerializedName("_type") val type: String,
    @SerializedName("discover_alias") val discoverAlias: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("items") val feedItems: List<FeedItemDto>,
    @SerializedName("total") val total: Int,
    @SerializedName("icon") val icon: String?,
    @SerializedName("icon_background") val iconBackground: String?,
    @SerializedName("sort_strategy_alias") val sortStrategyAlias: String?,
    @SerializedName("offset") val offset: Int,
    @SerializedName("page_size") val pageSize: Int,
    @SerializedName("scroll_id") val scrollId: String?
)
