/*
 * Holds a sort option: alias is its key, name its label, and pageName is optional.
 */
package nl.brabetor.app.core.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SortStrategyDto(
    @SerializedName("alias") val alias: String,
    @SerializedName("name") val name: String,
    @SerializedName("page_name") val pageName: String?
)
