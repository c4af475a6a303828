/*
 * Gson model of a category received from the network. It extends FeedItemDto so it can sit among
 * other feed items. The flyer list is nullable, and name, title, analytics key and image default
 * to null.
 */
package nl.brabetor.app.feature.category.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import nl.brabetor.app.core.data.network.model.response.FeedItemDto
import nl.brabetor.app.core.data.network.model.response.ImageDto
import nl.brabetor.app.feature.flyer.data.network.model.response.FlyerFeedItemDto

@Keep
data class CategoryDto(
    @SerializedName("id")
    val id: Int,
    @SerializedName("slug")
    val slug: String,
    @SerializedName("flyers")
    val flyers: List<FlyerFeedItemDto>?,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("analytics_key")
    val analyticsKey: String? = null,
    @SerializedName("image")
    val image: ImageDto? = null,
) : FeedItemDto()
