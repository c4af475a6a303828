/*
 * A single process-wide tracking object. Most calls turn their arguments into named fields and
 * hand them to post, which launches send on a background scope so the caller does not wait. send
 * drops null fields, converts each value with trackingName, adds the navigation source to page
 * views, checks consent and passes the map to the sink. Shared state (source, current screen,
 * interaction, reported pages) sits in volatile fields and a concurrent set so any thread may
 * touch it.
 */
package nl.brabetor.app.core.analytics

import android.app.Application
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber

/** Gives a tracking value its wire name. */
interface TrackingValue {
    val value: String
    val key: String get() = value
}

/** The wire name of any tracking argument: a [TrackingValue], an enum's `value`/`key`, or the value itself. */
fun trackingName(x: Any?): Any? = when (x) {
    // Strings, numbers and booleans pass through unchanged. For an enum, reflection looks for a
    // public no-argument getValue or getKey, which Kotlin generates for properties named value or
    // key. If neither exists or the result is null, the lowercase constant name is used, e.g. HOME
    // becomes "home".
    null, is String, is Number, is Boolean -> x
    is TrackingValue -> x.value
    is Enum<*> -> x.javaClass.methods.firstOrNull { it.name in setOf("getValue", "getKey") && it.parameterCount == 0 }
        ?.invoke(x)?.toString() ?: x.name.lowercase()
    else -> x.toString()
}

/**
 * The app's one analytics implementation: every tracker name (Analytics, AnalyticsTracker, Tracker,
 * EventTracker, ClickTracker, PageViewTracker, ScreenTracker, TrackingHelper, PageTracker,
 * InteractionTracker, WebEngageAnalytics) points here. Events go to the backend's tracking
 * endpoints through [sink] (set by the app container): kinds "page-view", "button-click",
 * "impression" and "event".
 */
object Analytics {
    /**
     * While null, send still builds the event but nothing is delivered.
     */
    @Volatile
    var sink: (suspend (kind: String, event: Map<String, Any?>) -> Unit)? = null

    /**
     * Read on every send; while it returns false, events are dropped, not queued.
     */
    @Volatile
    var consent: () -> Boolean = { true }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later posts.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * shouldTrack answers false once markTracked has added a page; nothing here removes entries,
     * and reset leaves the set as it is.
     */
    private val trackedPages = ConcurrentHashMap.newKeySet<Any>()

    @Volatile var navigationSource: String? = null
    @Volatile var itemClicked = false
    @Volatile var currentScreen: Any? = null
    @Volatile var relaunched = false
    @Volatile var currentInteraction = Interaction("")

    data class Interaction(val type: String)

    val instance: Analytics get() = this

    /** Sends one event and returns when the backend has it (failures are logged, not thrown). */
    suspend fun send(kind: String, vararg fields: Pair<String, Any?>) {
        val event = LinkedHashMap<String, Any?>()
        fields.forEach { (k, v) -> if (v != null) event[k] = trackingName(v) }
        // Only page views get the source, and putIfAbsent keeps a "source" field the caller
        // passed.
        navigationSource?.let { if (kind == "page-view") event.putIfAbsent("source", it) }
        if (!consent()) return
        // Any exception from the sink is logged with the event kind and swallowed, so callers of
        // send never see it.
        runCatching { sink?.invoke(kind, event) }.onFailure { Timber.w(it, "Tracking %s failed", kind) }
    }

    fun post(kind: String, vararg fields: Pair<String, Any?>) { scope.launch { send(kind, *fields) } }

    /**
     * Numbers extra arguments from 1, e.g. args ("home", 3) with prefix "arg" give arg1="home" and
     * arg2=3.
     */
    private fun positional(prefix: String, args: Array<out Any?>) = args.mapIndexed { i, v -> "$prefix${i + 1}" to v }.toTypedArray()

    fun isAllowed(screen: Any? = null): Boolean = consent()
    fun shouldTrackScreen(screen: Any? = null): Boolean = consent()

    fun track(event: Any?, vararg args: Any?) = post("event", "event" to event, *positional("arg", args))
    fun trackEvent(event: Any?, vararg args: Any?) = track(event, *args)
    fun logEvent(event: Any?, vararg args: Any?) = track(event, *args)
    fun trackLogin(type: Any?) = post("event", "event" to "login", "type" to type)
    fun logSearchCleared() = post("event", "event" to "search_cleared")

    fun trackPage(page: Any?, vararg args: Any?) = post("page-view", "page" to page, *positional("arg", args))
    fun trackScreen(page: Any?, vararg args: Any?) = trackPage(page, *args)
    fun trackScreenView(page: Any?, vararg args: Any?) = trackPage(page, *args)
    fun logScreenView(page: Any?, vararg args: Any?) = trackPage(page, *args)
    fun logPage(page: Any?, vararg args: Any?) = trackPage(page, *args)
    fun trackPageView(page: Any?, vararg args: Any?) = trackPage(page, *args)
    fun trackScreenEvent(page: Any?, vararg args: Any?, event: Any? = null) =
        post("page-view", "page" to page, "event" to event, *positional("arg", args))
    fun trackSourcePage(page: Any?, pageId: Any? = null) = post("page-view", "page" to page, "page_id" to pageId)
    fun startTracking(page: Any?) { currentScreen = page; trackPage(page) }
    fun stopTracking() { currentScreen = null }

    fun trackClick(vararg args: Any?, link: Any? = null) = post("button-click", *positional("arg", args), "link" to link)
    fun trackCardClick(type: Any? = null, cardId: Any? = null, link: Any? = null) =
        post("button-click", "button" to "card", "type" to type, "card_id" to cardId, "link" to link)
    fun trackCategoryClick(index: Int) = post("button-click", "button" to "category_row", "position" to index)
    fun trackClickOut(viewName: Any? = null, assetId: Any? = null, buttonText: Any? = null) =
        post("button-click", "button" to buttonText, "view" to viewName, "asset_id" to assetId)
    fun registerItemClick() { itemClicked = true }
    fun setNavigationSource(source: Any?, vararg args: Any?) {
        // Joins the wire names of the non-null parts with ':', e.g. "feed", "newest", 2 gives
        // "feed:newest:2". If every part is null, the result is an empty string, not null.
        navigationSource = listOf(source, *args).mapNotNull { trackingName(it)?.toString() }.joinToString(":")
    }
    fun buildFeedSource(alias: String?, title: String?): String = listOfNotNull(alias, title).joinToString(":")

    fun shouldTrack(page: Any?): Boolean = page !in trackedPages
    fun isPending(page: Any?): Boolean = shouldTrack(page)
    fun markTracked(page: Any?) { if (page != null) trackedPages += page }

    /**
     * "key" is the argument's wire name and is left out when that is null; "source" is added only
     * while one is set.
     */
    fun trackingDataFor(key: Any?): Map<String, Any> = buildMap {
        trackingName(key)?.let { put("key", it) }
        navigationSource?.let { put("source", it) }
    }

    fun initialize(app: Application) { Timber.d("Analytics ready for %s", app.packageName) }
    fun setScreen(screen: Any?, id: Any? = null) { currentScreen = screen }
    fun setInteraction(type: String) { currentInteraction = Interaction(type) }
    fun reset() { currentInteraction = Interaction(""); currentScreen = null }

    /** Tracking settings: a list whose selected item names no page is tracked under [Config.defaultSourcePage]. */
    data class Config(val defaultSourcePage: unnamed.SourcePage = unnamed.SourcePage.FLYERS_AND_OFFERS)

    fun getConfig(): Config = Config()
}
