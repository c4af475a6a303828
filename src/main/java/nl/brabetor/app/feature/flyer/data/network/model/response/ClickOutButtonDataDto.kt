/*
 * Carries one page's click-out buttons, read from JSON by Gson, with the page width and height
 * sent alongside them.
 */
package nl.brabetor.app.feature.flyer.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ClickOutButtonDataDto(
    @SerializedName("page_width")
    val pageWidth: Int,
    @SerializedName("page_height")
    val pageHeight: Int,
    @SerializedName("buttons")
    val buttons: List<ClickOutButtonDto>,
)
