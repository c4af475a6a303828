/*
 * Holds an image reference: a url plus the JSON "_type" field, kept as a plain string.
 */
package nl.brabetor.app.core.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ImageDto(
    @SerializedName("_type") val type: String,
    @SerializedName("url") val url: String
)
