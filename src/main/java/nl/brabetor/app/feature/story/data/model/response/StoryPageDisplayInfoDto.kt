package nl.brabetor.app.feature.story.data.model.response

import androidx.annotation.Keep

import unnamed.qU0

/**
 * Validity bounds stay raw strings, unparsed here.
 */
@Keep
data class StoryPageDisplayInfoDto(
    @field:qU0("end_valid") val endValid: String,
    @field:qU0("start_valid") val startValid: String,
    @field:qU0("store_info") val storeInfo: StoryStoreDto,
    @field:qU0("title") val title: String
)
