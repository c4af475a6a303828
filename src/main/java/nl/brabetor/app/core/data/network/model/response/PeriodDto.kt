package nl.brabetor.app.core.data.network.model.response

import androidx.annotation.Keep
import unnamed.JsonKey

@Keep
data class PeriodDto(
    @JsonKey("start") val start: String,
    @JsonKey("end") val end: String
)
