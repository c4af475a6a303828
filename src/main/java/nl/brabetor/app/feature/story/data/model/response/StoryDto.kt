package nl.brabetor.app.feature.story.data.model.response

import androidx.annotation.Keep

import nl.brabetor.app.core.data.network.model.response.FeedItemDto

import unnamed.qU0

@Keep
data class StoryDto(
    @field:qU0("id") val id: String,
    @field:qU0("title") val title: String,
    @field:qU0("pages") val pages: List<StoryPageDto>,
    @field:qU0("tile_url") val tileUrl: String,
    @field:qU0("object_id") val objectId: Int?,
    @field:qU0("object_type") val objectType: String,
    @field:qU0("display_info") val displayInfo: StoryPageDisplayInfoDto?,
    @field:qU0("tracking_pixels") val trackingPixels: List<String>,
    @field:qU0("sticky") val sticky: Boolean
) : FeedItemDto()
