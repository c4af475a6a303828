/*
 * Gson response model for a story's store, giving its id and logo URL.
 */
package nl.brabetor.app.feature.story.data.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class StoryStoreDto(
    @SerializedName("logo_url") val logoUrl: String,
    @SerializedName("id") val id: Int
)
