package nl.brabetor.app.feature.story.data.model.response

import androidx.annotation.Keep
import unnamed.qU0

/**
 * Kept from code shrinking; neither field is declared nullable.
 */
@Keep
data class StoryStoreDto(
    @qU0("logo_url") val logoUrl: String,
    @qU0("id") val id: Int
)
