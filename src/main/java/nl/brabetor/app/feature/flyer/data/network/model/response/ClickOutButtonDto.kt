package nl.brabetor.app.feature.flyer.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Gson fills fields reflectively, so an absent "link" arrives null.
 */
@Keep
data class ClickOutButtonDto(
    @SerializedName("x")
    val x: Float,

    @SerializedName("y")
    val y: Float,

    @SerializedName("link")
    val link: String?,
)
