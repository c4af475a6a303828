/*
 * Holds one page of topics parsed by Gson: the JSON "items" array as topics, plus the "total"
 * count.
 */
package nl.brabetor.app.feature.topic.data.network.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class NestedTopicsDto(
    @SerializedName("items") val topics: List<TopicDto>,
    @SerializedName("total") val total: Int,
)
