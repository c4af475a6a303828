/*
 * Holds a time span whose start and end stay raw strings; nothing here parses them.
 */
package nl.brabetor.app.core.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PeriodDto(
    @SerializedName("start") val start: String,
    @SerializedName("end") val end: String
)
