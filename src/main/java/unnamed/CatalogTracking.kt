package unnamed

import nl.brabetor.app.core.analytics.TrackingValue

// Tracking names of the sign-in, profile and list screens: each constant's wire value is its name in lower case.

enum class TrackingScreen : TrackingValue {
    WELCOME_SCREEN, LOGIN_SCREEN, FORGOT_PASSWORD, VIEW_OFFER, CLICK_OUT_OFFER, OFFER;

    override val value: String get() = name.lowercase()
}

typealias TrackingView = TrackingScreen

enum class TrackingPosition : TrackingValue {
    MENU_BOTTOM, OFFER_IMAGE_ZOOM, OFFER_IMAGE_ZOOM_SHOPPING_LIST;

    override val value: String get() = name.lowercase()
}

typealias ButtonPosition = TrackingPosition
typealias NavSection = TrackingPosition

enum class ClickLocation : TrackingValue {
    LOGIN_POPUP;

    override val value: String get() = name.lowercase()
}

typealias ClickSection = ClickLocation

enum class LoginType : TrackingValue {
    REGISTER;

    override val value: String get() = name.lowercase()
}

/** The page a flyer or offer list is tracked under: a content page id or a fixed page. */
data class SourcePage(val id: String) : TrackingValue {
    override val value: String get() = id

    fun key(): String = id

    companion object {
        val CATEGORY_FLYERS = SourcePage("category_flyers")
        val CATEGORY_OFFERS = SourcePage("category_offers")
        val FLYERS_AND_OFFERS = SourcePage("flyers_and_offers")

        fun from(id: String) = SourcePage(id)
    }
}

object StringResources {
    fun get(key: StringKey): String = Translator.translate(key)
}
