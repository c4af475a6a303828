package nl.brabetor.app.feature.loading.data.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PromotionDto(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val title: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("display_seconds") val displaySeconds: Int?,
    @SerializedName("url") val url: String?,
    @SerializedName("link") val link: LinkDto?,
)

/** A text from the backend: terms, privacy policy, welcome message, share text. */
@Keep
data class ContentTextDto(
    @SerializedName("title") val title: String?,
    @SerializedName("text") val text: String?,
    @SerializedName("updated_at") val updatedAt: String?,
)

@Keep
data class PromotedCategoryDto(@SerializedName("id") val id: Int, @SerializedName("name") val name: String?)
