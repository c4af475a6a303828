/*
 * Gson-mapped display info for a story, holding a title, store details, and start and end validity
 * kept as raw strings, all non-null in the Kotlin types.
 */
package nl.brabetor.app.feature.story.data.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class StoryPageDisplayInfoDto(
    @field:SerializedName("end_valid") val endValid: String,
    @field:SerializedName("start_valid") val startValid: String,
    @field:SerializedName("store_info") val storeInfo: StoryStoreDto,
    @field:SerializedName("title") val title: String
)
