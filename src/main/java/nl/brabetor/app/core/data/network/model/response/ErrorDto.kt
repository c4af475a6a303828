package nl.brabetor.app.core.data.network.model.response

import androidx.annotation.Keep
import unnamed.JsonKey

@Keep
data class ErrorDto(
    @JsonKey("message") val message: String,
    @JsonKey("status") val status: Int
)
