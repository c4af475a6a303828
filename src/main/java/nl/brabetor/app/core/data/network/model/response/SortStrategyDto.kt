package nl.brabetor.app.core.data.network.model.response

import androidx.annotation.Keep
import unnamed.JsonKey

@Keep
data class SortStrategyDto(
    @JsonKey("alias") val alias: String,
    @JsonKey("name") val name: String,
    @JsonKey("page_name") val pageName: String?
)
