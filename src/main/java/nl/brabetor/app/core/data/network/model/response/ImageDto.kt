package nl.brabetor.app.core.data.network.model.response

import androidx.annotation.Keep
import unnamed.JsonKey

@Keep
data class ImageDto(
    @JsonKey("_type") val type: String,
    @JsonKey("url") val url: String
)
