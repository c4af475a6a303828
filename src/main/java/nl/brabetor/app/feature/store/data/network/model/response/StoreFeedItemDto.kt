/*
 * Represents a store as a single feed entry that needs only an id and a logo, with an optional
 * name, extending FeedItemDto as StoreLocationDto does.
 */
package nl.brabetor.app.feature.store.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import nl.brabetor.app.core.data.network.model.response.FeedItemDto
import nl.brabetor.app.core.data.network.model.response.ImageDto

@Keep
data class StoreFeedItemDto(
    @SerializedName("id")
    val id: Int,
    @SerializedName("logo_tn")
    val logoThumbnail: ImageDto,
    @SerializedName("name")
    val name: String? = null
) : FeedItemDto()
