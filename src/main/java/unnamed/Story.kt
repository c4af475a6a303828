/*
 * Models the stories screen as plain data. Each slide holds an image, an object id and optional
 * flyer and flyer-page ids. A Story holds its slides with one progress value per slide, plus an
 * optional ad, header and pixels. StoriesScreenState picks the current story by index, and the
 * events list the actions the screen reports. AdSizeResolver chooses banner sizes from the screen
 * size, and OfflineNotifier counts offline notices.
 */
package unnamed

import android.content.res.Resources
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** One slide of a story; each links to a flyer page (offers through the page they are on). */
sealed class StorySlide(val imageUrl: String, val objectId: Int, val flyerId: Int?, val flyerPageId: Int?) {
    /**
     * The four subclasses add no members, so only the class tells slide kinds apart, which keeps a
     * when over them exhaustive.
     */
    class Flyer(imageUrl: String, objectId: Int, flyerId: Int?, flyerPageId: Int?) : StorySlide(imageUrl, objectId, flyerId, flyerPageId)
    class FlyerPage(imageUrl: String, objectId: Int, flyerId: Int?, flyerPageId: Int?) : StorySlide(imageUrl, objectId, flyerId, flyerPageId)
    class Offer(imageUrl: String, objectId: Int, flyerId: Int?, flyerPageId: Int?) : StorySlide(imageUrl, objectId, flyerId, flyerPageId)
    class OfferPage(imageUrl: String, objectId: Int, flyerId: Int?, flyerPageId: Int?) : StorySlide(imageUrl, objectId, flyerId, flyerPageId)
}

data class StoryStore(val id: Int, val logoUrl: String)

data class StoryHeader(val title: String, val store: StoryStore?, val validUntil: String?)

/**
 * The progress default is built from pages when the Story is created, e.g. three pages give [0f,
 * 0f, 0f]. copy(pages = ...) keeps the old progress list unless progress is passed too.
 */
data class Story(
    val storyId: String,
    val title: String,
    val type: String,
    val contentId: Int?,
    val pages: List<StorySlide>,
    val currentPage: Int = 0,
    val progress: List<Float> = pages.map { 0f },
    val ad: StoryBannerAd? = null,
    val adDisplayed: Boolean = false,
    val pixels: List<String> = emptyList(),
    val header: StoryHeader? = null,
    val isFavorite: Boolean = false,
    val isSeen: Boolean = false,
)

enum class StoryTutorialStep { FIRST, SECOND, THIRD }

data class StoriesScreenState(
    val currentStoryPageIndex: Int = 0,
    val stories: List<Story> = emptyList(),
    val tutorialStep: StoryTutorialStep? = null,
    val isLoading: Boolean = false,
) {
    /**
     * getOrNull gives null for an empty list or an index past the end (index 2 with two stories)
     * instead of throwing.
     */
    val currentStory get() = stories.getOrNull(currentStoryPageIndex)
}

sealed interface StoriesScreenEvent {
    data object SkipTutorial : StoriesScreenEvent
    data object NextTutorialStep : StoriesScreenEvent
    data object PreviousTutorialStep : StoriesScreenEvent
    data object PreviousPage : StoriesScreenEvent
    data object NextPage : StoriesScreenEvent
    data object ResetInteraction : StoriesScreenEvent
    data object StoreNameClicked : StoriesScreenEvent
    data object RestartPage : StoriesScreenEvent
    data object ResumeProgress : StoriesScreenEvent
    data object PauseProgress : StoriesScreenEvent
    data object ScreenOpened : StoriesScreenEvent
    data object ScreenPaused : StoriesScreenEvent
    data class SlideClicked(val slide: StorySlide) : StoriesScreenEvent
    data class PageSelected(val index: Int) : StoriesScreenEvent
}

typealias StoryBannerAd = BannerAd

/** Picks the story banner size from the screen size. */
object AdSizeResolver {
    /**
     * The system configuration is read again on each call, so the answers follow the current
     * screen size in dp.
     */
    private val config get() = Resources.getSystem().configuration

    /**
     * This check and useLeaderboard are independent, so both can be true, e.g. 800 dp wide and
     * 1280 dp high passes 728 and 600.
     */
    fun useMediumRectangle() = config.screenHeightDp >= 600
    fun useLeaderboard() = config.screenWidthDp >= 728
}

/**
 * value is the lower-case string for each interaction, e.g. VIEW_IN_FLYER is "view_in_flyer".
 */
enum class InteractionType(val value: String) {
    WAIT("wait"), CLICK("click"), SWIPE("swipe"), VIEW_OFFER("view_offer"), VIEW_IN_FLYER("view_in_flyer"), STORE_NAME("store_name"),
}

/** Tells the screen that the connection was lost (the screen shows its offline notice). */
object OfflineNotifier {
    /**
     * The count starts at 0 and rises by one per notice. A StateFlow drops equal values, so a
     * growing number lets every call emit, where a Boolean set to true twice would emit only once.
     */
    private val _offline = MutableStateFlow(0)
    val offlineNotices = _offline.asStateFlow()

    fun notifyOffline() { _offline.value++ }
}
