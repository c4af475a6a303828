/*
 * Lists the tracking names passed to the analytics module as TrackingValue. Every enum derives
 * value from its constant name in lower case, so GOOGLE_LOGIN is sent as "google_login". The
 * typealiases give many names to the same Analytics class and to three use cases, so code written
 * against any of these names uses one type.
 */
package unnamed

import nl.brabetor.app.core.analytics.TrackingValue

// Tracking names: each constant's wire value is its name in lower case.

enum class AnalyticsEvent : TrackingValue { FACEBOOK_LOGIN, GOOGLE_LOGIN, GUEST_BTN, LOGIN, RELAUNCHED, WAIT; override val value: String get() = name.lowercase() }
enum class AnalyticsScreen : TrackingValue { PROFILE, SPLASH_SCREEN; override val value: String get() = name.lowercase() }
enum class AnalyticsSection : TrackingValue { SPLASH_SCREEN; override val value: String get() = name.lowercase() }
enum class AnalyticsButtonLocation : TrackingValue { SPLASH_SCREEN; override val value: String get() = name.lowercase() }
/**
 * Renaming a constant changes what is sent, because value comes from name, e.g. MENU_TOP is sent
 * as "menu_top".
 */
enum class ButtonLocation : TrackingValue { FLYER_MENU_BTN_VISIBLE, FLYER_OFFERS, FLYER_PAGE_INDEX, FLYER_SHARE, MENU_BOTTOM, MENU_TOP, OFFER_SCREEN, SEARCH_TABS; override val value: String get() = name.lowercase() }
enum class ButtonName : TrackingValue { NEXT_FLYER, OPEN_MY_LIST, REGISTER_USER, SHARE_FLYER, STORY_LINK, TOGGLE_FLYER_MENU, VIEW_OFFERS, VIEW_PAGE_INDEX; override val value: String get() = name.lowercase() }
enum class ClickTarget : TrackingValue { ADD_FAVORITE, BACK, CATEGORY_ROW_ITEM, REMOVE_FAVORITE, STORE_NAME, STORE_OFFERS, TAB_FLYERS, TAB_OFFERS, TAB_TOPICS; override val value: String get() = name.lowercase() }
enum class PageType : TrackingValue { FLYER, FLYER_PAGE, PRODUCT_KEYWORDS, SETTINGS, SHOPPING_LIST_ITEM, STORES, STORE_LOCATIONS; override val value: String get() = name.lowercase() }
enum class Screen : TrackingValue { CATEGORIES, MORE; override val value: String get() = name.lowercase() }
enum class ScreenName : TrackingValue { FAVORITES_PRODUCT_KEYWORDS, FAVORITES_STORES, REGISTER_PASSWORD, STORY, STORY_OPEN; override val value: String get() = name.lowercase() }
enum class TrackingEvent : TrackingValue { LOGIN, NEXT_FLYER, NEXT_FLYER_BTN, STORE_NAME, STORE_OFFERS, SWIPE; override val value: String get() = name.lowercase() }
/**
 * pageName returns the same string as value, e.g. CLICK_OUT_OFFER gives "click_out_offer".
 */
enum class TrackingPage : TrackingValue { CITIES, CLICK_OUT_OFFER, OFFER; override val value: String get() = name.lowercase(); val pageName: String get() = value }
/**
 * label is value again, e.g. USE_MY_CURRENT_LOCATION gives "use_my_current_location".
 */
enum class TrackingButton : TrackingValue { BACK, CONTINUE_WITHOUT_ACCOUNT, FACEBOOK_LOGIN, GOOGLE_LOGIN, LOGIN_USER, REGISTER_ACCOUNT, USE_CITY_LOCATION, USE_MY_CURRENT_LOCATION; override val value: String get() = name.lowercase(); val label: String get() = value }
enum class TrackerEvent : TrackingValue { START; override val value: String get() = name.lowercase() }

/** How a tracking call waits; only the value is passed on. */
enum class ExecutionPolicy(val value: Int) { WAIT(1), ASYNC(0) }

/**
 * Each alias below is the same type, not a subtype, so an Analytics can be passed wherever a
 * Tracker or ClickTracker is expected. None of the aliases adds members.
 */
typealias Analytics = nl.brabetor.app.core.analytics.Analytics
typealias AnalyticsTracker = nl.brabetor.app.core.analytics.Analytics
typealias EventTracker = nl.brabetor.app.core.analytics.Analytics
typealias Tracker = nl.brabetor.app.core.analytics.Analytics
typealias ScreenTracker = nl.brabetor.app.core.analytics.Analytics
typealias PageViewTracker = nl.brabetor.app.core.analytics.Analytics
typealias ClickTracker = nl.brabetor.app.core.analytics.Analytics
typealias TrackingHelper = nl.brabetor.app.core.analytics.Analytics
typealias PageTracker = nl.brabetor.app.core.analytics.Analytics
typealias InteractionTracker = nl.brabetor.app.core.analytics.Analytics
typealias WebEngageAnalytics = nl.brabetor.app.core.analytics.Analytics
/**
 * These three aliases name the analytics module's use cases, so both the short name and the full
 * name refer to one class.
 */
typealias TrackPageViewUseCase = nl.brabetor.app.core.analytics.domain.usecase.TrackPageViewUseCase
typealias TrackButtonClickUseCase = nl.brabetor.app.core.analytics.domain.usecase.TrackButtonClickUseCase
typealias TrackImpressionUseCase = nl.brabetor.app.core.analytics.domain.usecase.TrackImpressionUseCase
