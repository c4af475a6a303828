/*
 * Gson-mapped story feed item holding a titled list of pages, a tile image URL, an optional linked
 * object id, an object type, optional display info, tracking pixel URLs and a sticky flag. @Keep
 * retains the class for reflective field mapping.
 */
package nl.brabetor.app.feature.story.data.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import nl.brabetor.app.core.data.network.model.response.FeedItemDto

@Keep
data class StoryDto(
    @field:SerializedName("id") val id: String,
    @field:SerializedName("title") val title: String,
    @field:SerializedName("pages") val pages: List<StoryPageDto>,
    @field:SerializedName("tile_url") val tileUrl: String,
    @field:SerializedName("object_id") val objectId: Int?,
    @field:SerializedName("object_type") val objectType: String,
    @field:SerializedName("display_info") val displayInfo: StoryPageDisplayInfoDto?,
    @field:SerializedName("tracking_pixels") val trackingPixels: List<String>,
    @field:SerializedName("sticky") val sticky: Boolean
) : FeedItemDto()
