/*
 * Holds one link entry that Gson reads from JSON: a type string plus optional id, page and url.
 */
package nl.brabetor.app.feature.loading.data.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class LinkDto(
    @SerializedName("type") val type: String,
    @SerializedName("id") val id: Int?,
    @SerializedName("page") val page: Int?,
    @SerializedName("url") val url: String?,
)
