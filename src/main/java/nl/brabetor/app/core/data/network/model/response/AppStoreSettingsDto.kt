/*
 * Holds store links for each platform from a JSON response; either link may be null.
 */
package nl.brabetor.app.core.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AppStoreSettingsDto(
    @SerializedName("android_link") val playStoreLink: String?,
    @SerializedName("ios_link") val appStoreLink: String?
)
