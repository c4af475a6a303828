/*
 * Gson response model for one story page: its object id, URL, optional display info and optional
 * flyer and flyer page ids.
 */
package nl.brabetor.app.feature.story.data.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class StoryPageDto(
    @SerializedName("object_id") val objectId: Int,
    @SerializedName("url") val url: String,
    @SerializedName("display_info") val displayInfo: StoryPageDisplayInfoDto?,
    @SerializedName("flyer_id") val offerFlyerId: Int?,
    @SerializedName("flyer_page_id") val offerFlyerPageId: Int?
)
