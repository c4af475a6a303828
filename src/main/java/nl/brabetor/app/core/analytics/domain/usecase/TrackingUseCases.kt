/*
 * Three suspending call objects map many optional, caller-named arguments onto the field names of
 * the backend's page-view, button-click and impression events. Each passes them straight to
 * Analytics.send, so the caller suspends until the sink returns. Where several parameters feed one
 * field, the first non-null in the written order wins, and fields that end up null are dropped by
 * send. The execute, track and trackButtonClick properties return the object itself, so a call
 * such as useCase.execute(...) reaches invoke.
 */
package nl.brabetor.app.core.analytics.domain.usecase

import nl.brabetor.app.core.analytics.Analytics

/**
 * Sends a page view to the backend. One class serves every call form: `invoke`, `execute`, `track`
 * (the latter two are this object again); the page first, more values positional or named.
 */
class TrackPageViewUseCase {
    val execute: TrackPageViewUseCase get() = this
    val track: TrackPageViewUseCase get() = this

    /**
     * page falls back through screen, pageType and trackingEvent, e.g. invoke(screen = "home")
     * reports page "home". Positional args become arg1, arg2 and so on.
     */
    suspend operator fun invoke(
        page: Any? = null, vararg args: Any?, screen: Any? = null, pageType: Any? = null, trackingEvent: Any? = null,
        type: Any? = null, section: Any? = null, categoryId: Any? = null, objectId: Any? = null, trackingId: Any? = null,
        itemId: Any? = null, cardType: Any? = null, referrer: Any? = null, isLastPage: Any? = null, storyId: Any? = null,
        stepsViewed: Any? = null, contentId: Any? = null, contentType: Any? = null,
    ) = Analytics.send(
        "page-view", "page" to (page ?: screen ?: pageType ?: trackingEvent), *args.mapIndexed { i, v -> "arg${i + 1}" to v }.toTypedArray(),
        "type" to type, "section" to section, "category_id" to categoryId, "object_id" to objectId, "tracking_id" to trackingId,
        "item_id" to itemId, "card_type" to cardType, "referrer" to referrer, "is_last_page" to isLastPage,
        "story_id" to storyId, "steps_viewed" to stepsViewed, "content_id" to contentId, "content_type" to contentType,
    )
}

/** Sends a button click to the backend; every call form (`invoke`, `execute`, `track`, `trackButtonClick`). */
class TrackButtonClickUseCase {
    val execute: TrackButtonClickUseCase get() = this
    val track: TrackButtonClickUseCase get() = this
    val trackButtonClick: TrackButtonClickUseCase get() = this

    /**
     * Positional args are used only when no named parameter fills the field: the first gives the
     * button, the second the screen and the third the location. The fourth always becomes section.
     * E.g. invoke("save", "profile") gives button "save" and screen "profile".
     */
    suspend operator fun invoke(
        vararg args: Any?, button: Any? = null, buttonName: Any? = null, buttonText: Any? = null, screen: Any? = null,
        screenName: Any? = null, viewName: Any? = null, location: Any? = null, bottomMenu: Any? = null, navSection: Any? = null,
        targetUrl: Any? = null, url: Any? = null, objectId: Any? = null, objectType: Any? = null, itemId: Any? = null,
        itemType: Any? = null, assetId: Any? = null, assetType: Any? = null, action: Any? = null, contentId: Any? = null,
        actionSequence: Any? = null, currentPage: Any? = null, destinationPage: Any? = null, referrer: Any? = null,
        popup: Any? = null, type: Any? = null, analytics: Any? = null, actionEvent: Any? = null, screenSource: Any? = null,
        cardTargetType: Any? = null, cardTargetValue: Any? = null,
    ) = Analytics.send(
        "button-click", "button" to (button ?: buttonName ?: buttonText ?: analytics ?: args.getOrNull(0)),
        "screen" to (screen ?: screenName ?: currentPage ?: screenSource ?: args.getOrNull(1)),
        "location" to (location ?: bottomMenu ?: navSection ?: args.getOrNull(2)), "section" to args.getOrNull(3),
        "view" to viewName, "target_url" to (targetUrl ?: url), "object_id" to (objectId ?: itemId ?: assetId ?: contentId ?: cardTargetValue),
        "object_type" to (objectType ?: itemType ?: assetType ?: cardTargetType), "action" to (action ?: actionEvent),
        "action_sequence" to actionSequence, "destination" to destinationPage, "referrer" to referrer, "popup" to popup, "type" to type,
    )
}

/** Sends an impression to the backend; `invoke` and `track`. */
class TrackImpressionUseCase {
    val track: TrackImpressionUseCase get() = this

    /**
     * title falls back to buttonName, the "screen" field takes name before screen, id falls back
     * to storyId, and type takes impressionType before type.
     */
    suspend operator fun invoke(
        title: Any? = null, name: Any? = null, position: Any? = null, id: Any? = null, impressionType: Any? = null,
        buttonName: Any? = null, screen: Any? = null, type: Any? = null, storyId: Any? = null, contentType: Any? = null,
    ) = Analytics.send(
        "impression", "title" to (title ?: buttonName), "screen" to (name ?: screen), "position" to position,
        "id" to (id ?: storyId), "type" to (impressionType ?: type), "content_type" to contentType,
    )
}
