package nl.brabetor.app.core.data.network.model.response

import androidx.annotation.Keep
import unnamed.JsonKey

@Keep
data class AppStoreSettingsDto(
    @JsonKey("android_link") val playStoreLink: String?,
    @JsonKey("ios_link") val appStoreLink: String?
)
