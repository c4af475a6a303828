package nl.brabetor.app.feature.loading.data.network.model

import androidx.annotation.Keep
import unnamed.JsonKey

/**
 * Only type is always present; id, page and url may be absent.
 */
@Keep
data class LinkDto(
    @JsonKey("type") val type: String,
    @JsonKey("id") val id: Int?,
    @JsonKey("page") val page: Int?,
    @JsonKey("url") val url: String?,
)
