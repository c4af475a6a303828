/*
 * Tracking values for the start screens. Every enum reports its constant name in lower case, so
 * USE_MY_CURRENT_LOCATION is sent as use_my_current_location. Renaming a constant therefore
 * changes what is sent.
 */
package unnamed

import nl.brabetor.app.core.analytics.TrackingValue

// Tracking names of the splash, onboarding, location and legal screens; each wire value is the name in lower case.

enum class ImpressionType : TrackingValue { LOCATION_POPUP; override val value get() = name.lowercase() }
enum class PopupSource : TrackingValue { ONBOARDING_AUTO_DETECT, ONBOARDING_MANUAL_CHOOSE; override val value get() = name.lowercase() }
enum class PopupAction : TrackingValue {
    USE_MY_CURRENT_LOCATION, USE_CITY_LOCATION, LOCATION_POPUP;
    override val value get() = name.lowercase()
    /**
     * Returns the same lower-case text as value.
     */
    fun label(): String = value
}
enum class ScreenSource : TrackingValue {
    ONBOARDING;
    override val value get() = name.lowercase()
    /**
     * Returns the same lower-case text as value.
     */
    fun screenName(): String = value
}
enum class TrackingDestination : TrackingValue { CITIES_AUTO_DETECT, CITIES_MANUAL_LIST; override val value get() = name.lowercase() }
enum class TrackingReferrer : TrackingValue { LOCATION_POPUP; override val value get() = name.lowercase() }
enum class TrackedPage : TrackingValue { TERMS_AND_CONDITIONS; override val value get() = name.lowercase() }
