package nl.brabetor.app.core.data.network.model.response

import androidx.annotation.Keep
import unnamed.JsonKey

@Keep
data class FeedDto(
    @JsonKey("_type") val type: String,
    @JsonKey("discover_alias") val discoverAlias: String?,
    @JsonKey("title") val title: String?,
    @JsonKey("items") val feedItems: List<FeedItemDto>,
    @JsonKey("total") val total: Int,
    @JsonKey("icon") val icon: String?,
    @JsonKey("icon_background") val iconBackground: String?,
    @JsonKey("sort_strategy_alias") val sortStrategyAlias: String?,
    @JsonKey("offset") val offset: Int,
    @JsonKey("page_size") val pageSize: Int,
    @JsonKey("scroll_id") val scrollId: String?
)
