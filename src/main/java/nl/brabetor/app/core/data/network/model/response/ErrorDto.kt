/*
 * Holds an error response body with a message text and a numeric status.
 */
package nl.brabetor.app.core.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ErrorDto(
    @SerializedName("message") val message: String,
    @SerializedName("status") val status: Int
)
