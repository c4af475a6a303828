package nl.brabetor.app.feature.story.data.model.response

import androidx.annotation.Keep
import unnamed.qU0

/**
 * Kept from code shrinking; only display info and flyer fields are nullable.
 */
@Keep
data class StoryPageDto(
    @qU0("object_id") val objectId: Int,
    @qU0("url") val url: String,
    @qU0("display_info") val displayInfo: StoryPageDisplayInfoDto?,
    @qU0("flyer_id") val offerFlyerId: Int?,
    @qU0("flyer_page_id") val offerFlyerPageId: Int?
)
