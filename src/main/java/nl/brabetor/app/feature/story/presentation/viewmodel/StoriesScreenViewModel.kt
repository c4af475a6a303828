/*
 * Drives a story viewer: it fetches stories once, merges favorite flags into them and plays a
 * timed progress loop per slide that moves through the slides and then on to the next story. UI
 * events enter through handleEvent and fan out to navigation, tutorial and tracking helpers. All
 * screen data lives in one StoriesScreenState inside a MutableStateFlow and is changed by copying
 * through updateState. Only one progress job runs at a time, so a restart must cancel it first,
 * and the loop stays frozen while offline or while a tutorial step is shown. Connection loss
 * pauses playback, a restored connection reopens the current story, and end banner ads are cached
 * per story index and destroyed when the view model is cleared.
 */
package nl.brabetor.app.feature.story.presentation.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import coil.imageLoader
import coil.request.ImageRequest
import com.folhetospromocionais.app.R
import com.google.android.gms.ads.AdSize
import kotlin.enums.EnumEntries
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import nl.brabetor.app.core.network.ConnectionManager
import unnamed.*

class StoriesScreenViewModel(
    private val application: Application,
    private val connectionManager: ConnectionManager,
    private val storyRepository: StoryRepository,
    private val favoriteRepository: FavoriteRepository,
    private val appSettingsRepository: AppSettingsRepository,
    private val trackButtonClickUseCase: TrackButtonClickUseCase,
    private val trackPageViewUseCase: TrackPageViewUseCase,
    private val trackImpressionUseCase: TrackImpressionUseCase,
    private val trackPixelUseCase: TrackPixelUseCase
) : ViewModel() {

    // Set to true after the first successful fetch in openPage. From then on, openPage only
    // resumes progress, so stories are fetched at most once per view model.
    private var dataLoaded: Boolean = false
    private var progressJob: Job? = null
    // Position in tutorialSteps, kept apart from the state's tutorialStep. endTutorial does not
    // reset it.
    private var tutorialStepIndex: Int = 0
    // Read from the live state on every access, so it reflects an updateState made earlier in the
    // same method.
    private val currentIndex: Int
        get() = uiStateFlow.value.currentStoryPageIndex
    // Keyed by the story's position in pageList rather than by story id, so revisiting a story
    // reuses its already created ad.
    private val adCache: MutableMap<Int, StoryBannerAd> = mutableMapOf()

    private val uiStateFlow: MutableStateFlow<StoriesScreenState> = MutableStateFlow(StoriesScreenState())
    private val uiState: StateFlow<StoriesScreenState> = uiStateFlow.asStateFlow()

    val state: StateFlow<StoriesScreenState> get() = uiState

    // A null argument keeps the current value for index, pages and loading. tutorialStep instead
    // defaults to the current step read at call time, so passing null explicitly is how the
    // tutorial is cleared.
    private fun updateState(
        index: Int? = null,
        pages: List<Story>? = null,
        loading: Boolean? = null,
        tutorialStep: StoryTutorialStep? = uiState.value.tutorialStep,
    ) {
        uiStateFlow.update {
            it.copy(
                currentStoryPageIndex = index ?: it.currentStoryPageIndex,
                stories = pages ?: it.stories,
                tutorialStep = tutorialStep,
                isLoading = loading ?: it.isLoading
            )
        }
    }

    private val pageList: List<Story> get() = uiStateFlow.value.stories
    private val currentStory: Story? get() = uiStateFlow.value.currentStory

    init {
        // The first two collectors run as child coroutines; the connection-lost flow is collected
        // directly in the parent. Each collectLatest cancels the previous handler when a new value
        // arrives.
        viewModelScope.launch {
            launch { connectionManager.connectionRestored().collectLatest { restartCurrent() } }
            launch {
                // Each time favorites change, the flags are re-merged onto whatever stories are in
                // state now. An empty list simply stays empty.
                favoriteRepository.favoritesFlow().collectLatest { favoriteList ->
                    val updatedPageList = pageList.mergeFavoriteStates(favoriteList)
                    updateState(pages = updatedPageList)
                }
            }
            connectionManager.connectionLost().collectLatest { stopAndDismiss() }
        }
    }

    private var isFirstReveal: Boolean = true
    // The entries in declaration order. The tutorial starts at FIRST and steps through this list
    // by tutorialStepIndex.
    private var tutorialSteps: EnumEntries<StoryTutorialStep> = StoryTutorialStep.entries

    /**
     * Handles a [StoriesScreenEvent] dispatched by the UI layer.
     */
    fun handleEvent(event: StoriesScreenEvent) {
        when (event) {
            StoriesScreenEvent.SkipTutorial -> endTutorial()
            StoriesScreenEvent.NextTutorialStep -> nextTutorialStep()
            StoriesScreenEvent.PreviousTutorialStep -> previousTutorialStep()
            StoriesScreenEvent.PreviousPage -> goToPreviousStoryOrClose()
            StoriesScreenEvent.NextPage -> goToNextStory()
            StoriesScreenEvent.ResetInteraction -> resetTracking()
            StoriesScreenEvent.StoreNameClicked -> trackStoreName()
            // RestartPage sets the current slide back to zero and restarts its loop; PauseProgress
            // and ScreenPaused both only cancel the loop.
            StoriesScreenEvent.RestartPage -> finishCurrentPage()
            StoriesScreenEvent.ResumeProgress -> startProgressAnimation()
            StoriesScreenEvent.PauseProgress -> cancelProgressAnimation()
            StoriesScreenEvent.ScreenOpened -> startAndRevealStory()
            StoriesScreenEvent.ScreenPaused -> pauseProgress()
            is StoriesScreenEvent.SlideClicked -> onSlideTapped(event.slide)
            is StoriesScreenEvent.PageSelected -> onPageSelected(event.index)
        }
    }

    private fun onPageSelected(index: Int) {
        // Selecting the page already shown does nothing, so the pager settling on it does not
        // reset progress.
        if (index == currentIndex) return
        cancelProgressAnimation()
        goToPage(index)
    }

    private fun resetTracking() {
        InteractionTracker.reset()
    }

    private fun restartCurrent() {
        openPage(currentIndex)
    }

    fun openPage(index: Int) {
        if (dataLoaded) {
            startProgressAnimation()
            return
        }
        // Offline, only the index is recorded. dataLoaded stays false, so restartCurrent retries
        // the fetch once the connection returns.
        if (connectionManager.isOffline()) {
            updateState(index = index)
            return
        }
        viewModelScope.launch {
            updateState(loading = true)
            // The fetch must finish first, because loadStoryPage reads the stories back from the
            // repository.
            storyRepository.fetchStories()
            loadStoryPage(index)
            showTutorialIfNeeded()
            dataLoaded = true
            updateState(loading = false)
        }
    }

    private fun showTutorialIfNeeded() {
        viewModelScope.launch {
            // When the tutorial is still enabled, progress is cancelled and step FIRST is shown.
            // startProgressAnimation refuses to run while a step is set, and endTutorial restarts
            // it.
            if (appSettingsRepository.getSettings().showStoryTutorial) {
                cancelProgressAnimation()
                updateState(tutorialStep = StoryTutorialStep.FIRST)
                return@launch
            }
            startProgressAnimation()
        }
    }

    private fun stopAndDismiss() {
        cancelProgressAnimation()
        OfflineNotifier.notifyOffline()
    }

    private fun nextTutorialStep() {
        // At the last step, "next" ends the tutorial instead of going past the list. For example,
        // with three entries, lastIndex is 2.
        if (tutorialStepIndex == tutorialSteps.lastIndex) {
            endTutorial()
            return
        }
        tutorialStepIndex++
        updateState(tutorialStep = tutorialSteps[tutorialStepIndex])
    }

    private fun previousTutorialStep() {
        // On the first step, "previous" is ignored.
        if (tutorialStepIndex == 0) return
        tutorialStepIndex--
        updateState(tutorialStep = tutorialSteps[tutorialStepIndex])
    }

    private fun advanceToNextPage() {
        goToPage(currentIndex + 1)
    }

    private fun goToPreviousIndex() {
        goToPage(currentIndex - 1)
    }

    private fun goToPage(index: Int) {
        // An index outside the list, such as -1 before the first story or one past the last,
        // changes nothing. Only a progress restart is attempted.
        if (index !in pageList.indices) {
            startProgressAnimation()
            return
        }
        // The index is set first so that finishCurrentPage and the tracking calls act on the newly
        // selected story.
        updateState(index = index)
        // The old story's loop stops and the new story's slide plays from its start.
        finishCurrentPage()
        preloadAdIfNeeded()
        onStoryPageChanged(isTap = true)
    }

    private fun goToPreviousStoryOrClose() {
        val story = currentStory ?: return
        // On a story's first slide, going back moves to the previous story; otherwise it moves to
        // the previous slide.
        if (story.currentPage - 1 < 0) {
            goToPreviousIndex()
        } else {
            goToPreviousIfAny()
        }
    }

    private fun goToPreviousIfAny() {
        val story = currentStory ?: return
        showSlide(story.currentPage - 1)
    }

    private fun goToNextStory() {
        val story = currentStory ?: return
        val nextPage = story.currentPage + 1
        // When the next slide is the last one, the story is marked seen unless an ad was
        // displayed. For example, with 5 slides and currentPage 3, nextPage 4 equals lastIndex.
        if (nextPage == story.pages.lastIndex) {
            viewModelScope.launch {
                if (story.adDisplayed) return@launch
                storyRepository.markAsSeen(story)
                storyRepository.notifySeen(story)
            }
        }
        // Going past the last slide moves on to the next story.
        if (nextPage > story.pages.lastIndex) {
            advanceToNextPage()
        } else {
            goToNextPageIfAny()
        }
    }

    private fun goToNextPageIfAny() {
        val story = currentStory ?: return
        showSlide(story.currentPage + 1)
    }

    private fun showSlide(index: Int) {
        val story = currentStory ?: return
        viewModelScope.launch {
            // An out-of-range slide only tries to resume progress.
            if (index < 0 || index > story.pages.lastIndex) {
                startProgressAnimation()
                return@launch
            }
            // Preload the image two slides ahead
            val upcomingSlide = story.pages.getOrNull(index + 2)
            if (upcomingSlide != null) {
                loadImage(upcomingSlide)
            }
            // Moving forward leaves the old slide's bar full and moving back empties it. For
            // example, going from slide 2 to 3 sets progress[2] to 1.
            val progressValue = if (index > story.currentPage) 1f else 0f
            val progressList = story.progress.replaceAt(story.currentPage, progressValue)
            val updatedStory = story.copy(currentPage = index, progress = progressList)
            // The new position is saved before the state changes, so the repository holds the
            // slide shown.
            storyRepository.saveStory(updatedStory)
            updateState(pages = pageList.replaceAt(currentIndex, updatedStory))
            finishCurrentPage()
            preloadAdIfNeeded()
            onStoryPageChanged(isTap = false)
        }
    }

    private fun startAndRevealStory() {
        startProgressAnimation()
        // The reveal is tracked only after the stories have arrived, which may be after the screen
        // opens.
        viewModelScope.launch {
            awaitCurrentStory()
            // On the first reveal, the impression and pixels are tracked even
            // without a tap. Later reveals track only the page view.
            onStoryPageChanged(isTap = false, isFirstReveal = isFirstReveal)
            isFirstReveal = false
        }
    }

    // Polls until a current story is available in the state
    private suspend fun awaitCurrentStory() {
        // Polls every 20 ms with no timeout. The loop ends only when a story appears or
        // viewModelScope is cancelled.
        while (currentStory == null) {
            delay(20L)
        }
    }

    private suspend fun loadStoryPage(index: Int) {
        val allPages = storyRepository.getStories()
        val favorites = favoriteRepository.getFavorites()
        val merged = allPages.mergeFavoriteStates(favorites)
        updateState(index, merged)

        val story = currentStory ?: return
        // Warms the images of the first three slides (0 to 2) and skips any that do not exist.
        for (i in 0..2) {
            val page = story.pages.getOrNull(i) ?: continue
            loadImage(page)
        }
        preloadAdIfNeeded()
    }

    private suspend fun loadImage(page: StorySlide) {
        val request = ImageRequest.Builder(application).data(page.imageUrl).build()
        // Suspends until the load finishes. The result is discarded and serves only to fill Coil's
        // cache.
        application.imageLoader.execute(request)
    }

    // region Progress Animation

    private fun startProgressAnimation() {
        // Only one progress loop may run. Callers that want a restart must cancel first, or this
        // returns without starting anything. A loop that ended (no story yet) does not count.
        if (progressJob?.isActive == true || connectionManager.isOffline()) return
        // A non-null tutorialStep means a tutorial step is on screen, and progress stays frozen
        // until it is cleared.
        if (uiState.value.tutorialStep != null) return

        progressJob = viewModelScope.launch {
            val startMenu = currentStory ?: return@launch
            val startPage = startMenu.currentPage
            // Starts from the slide's saved progress, so a paused slide resumes where it stopped.
            var progress = startMenu.progress[startPage].toFloat()
            while (progress < 1f) {
                // Adds about 1/60 every 50 ms, so a slide starting at 0 takes about 60 ticks,
                // roughly 3 seconds.
                progress += 0.016666668f
                // Built from the story captured when the loop started, with only this slide's
                // progress changed, and written at the current index.
                val updatedPage = startMenu.copy(progress = startMenu.progress.replaceAt(startPage, progress))
                val updatedPages = pageList.replaceAt(currentIndex, updatedPage)
                updateState(pages = updatedPages)
                delay(50L)
            }
            // Reached max view time without click
            trackEvent(InteractionType.WAIT)
            goToNextStory()
        }
    }

    private fun finishCurrentPage() {
        val story = currentStory ?: return
        // The order matters: reset the slide to 0, cancel, then start. Without the cancel,
        // startProgressAnimation would see the old job still active and do nothing.
        updateProgressForStory(story)
        cancelProgressAnimation()
        startProgressAnimation()
    }

    private fun updateProgressForStory(story: Story) {
        val newProgressList = story.progress.replaceAt(story.currentPage, 0f)
        updateState(pages = pageList.replaceAt(currentIndex, story.copy(progress = newProgressList)))
    }

    private fun pauseProgress() {
        cancelProgressAnimation()
    }

    private fun cancelProgressAnimation() {
        progressJob?.cancel()
        progressJob = null
    }

    // endregion

    // region Ads

    private fun preloadAdIfNeeded() {
        val story = currentStory ?: return
        // Preloading starts from the third-to-last slide. For example, with 6 slides, lastIndex is
        // 5, so it starts from slide 3.
        if (story.currentPage < story.pages.lastIndex - 2) return
        // Attached at most once per story.
        if (story.ad != null) return
        addEndBannerAd()
    }

    private fun addEndBannerAd() {
        val story = currentStory ?: return
        // The cached ad for this index is reused, or a new one is created and stored.
        val ad = adCache[currentIndex]
            ?: StoryBannerAd(application, selectAdSize(), R.string.ad_manager_story_end_banner_unit_id)
                .also { adCache[currentIndex] = it }
        ad.load()
        val updatedStory = story.copy(ad = ad)
        updateState(pages = pageList.replaceAt(currentIndex, updatedStory))
    }

    // Checked in order: medium rectangle first, then leaderboard, then large banner.
    private fun selectAdSize(): AdSize = when {
        AdSizeResolver.useMediumRectangle() -> AdSize.MEDIUM_RECTANGLE
        AdSizeResolver.useLeaderboard() -> AdSize.LEADERBOARD
        else -> AdSize.LARGE_BANNER
    }

    override fun onCleared() {
        super.onCleared()
        // Every cached ad is destroyed and the cache emptied, because the ads outlive no screen.
        destroyAds()
    }

    private fun destroyAds() {
        for (ad in adCache.values) ad.destroy()
        adCache.clear()
    }

    // endregion

    // region Tutorial

    private fun endTutorial() {
        viewModelScope.launch {
            // The disabled flag is persisted before the step is cleared and progress starts, so
            // the tutorial is not shown again.
            appSettingsRepository.updateSettings { settings ->
                settings.copy(showStoryTutorial = false)
            }
            updateState(tutorialStep = null)
            startProgressAnimation()
        }
    }

    // endregion

    // region Tracking

    private fun trackViewOffer() = trackEvent(InteractionType.VIEW_OFFER)
    private fun trackViewInFlyer() = trackEvent(InteractionType.VIEW_IN_FLYER)
    private fun trackStoreName() = trackEvent(InteractionType.STORE_NAME)

    private fun trackEvent(event: InteractionType) {
        InteractionTracker.setInteraction(event.value)
    }

    private fun trackSwipeIfNeeded() {
        val currentEvent = InteractionTracker.currentInteraction.type
        // A page change already labelled WAIT or CLICK is not relabelled as a swipe.
        if (currentEvent == InteractionType.WAIT.value || currentEvent == InteractionType.CLICK.value) return
        trackEvent(InteractionType.SWIPE)
    }

    private fun onSlideTapped(slide: StorySlide) {
        // Flyer slides record VIEW_IN_FLYER and offer slides record VIEW_OFFER, before the button
        // click is tracked.
        when (slide) {
            is StorySlide.Flyer, is StorySlide.FlyerPage -> trackViewInFlyer()
            is StorySlide.Offer, is StorySlide.OfferPage -> trackViewOffer()
        }
        trackOpenPage()
    }

    private fun onStoryPageChanged(isTap: Boolean, isFirstReveal: Boolean = false) {
        if (isTap) trackSwipeIfNeeded()
        val story = currentStory ?: return
        // stepsViewed counts from one. isEnd is true on the last slide and null otherwise, never
        // false.
        val stepsViewed = story.currentPage + 1
        val contentType = story.type
        val storyId = story.storyId
        val contentId = story.contentId
        val isEnd = if (story.pages.size == stepsViewed) true else null
        val location = ScreenName.STORY

        viewModelScope.launch {
            // The impression and pixels fire only on taps or the first reveal. Each pixel runs in
            // its own child coroutine, while the page view is awaited before the screen is set.
            if (isTap || isFirstReveal) {
                launch {
                    trackImpressionUseCase.track(
                        storyId = storyId,
                        screen = ScreenName.STORY_OPEN,
                        contentType = contentType
                    )
                }
                for (pixel in story.pixels) {
                    launch { trackPixelUseCase.track(pixel) }
                }
            }
            trackPageViewUseCase.track(
                screen = location,
                isLastPage = isEnd,
                storyId = storyId,
                stepsViewed = stepsViewed.toString(),
                contentId = contentId?.toString(),
                contentType = contentType
            )
            // -1 is passed when the story has no contentId.
            InteractionTracker.setScreen(ScreenName.STORY, contentId ?: -1)
        }
    }

    private fun trackOpenPage() {
        val story = currentStory ?: return
        // The action is fixed from the story at tap time: OPEN_FLYER only when the type equals
        // "flyer".
        val action = if (story.type == "flyer") ButtonAction.OPEN_FLYER else ButtonAction.OPEN_OFFER
        viewModelScope.launch {
            // The story is read again inside the coroutine, so the id and sequence reflect the
            // state at send time.
            val story = currentStory
            trackButtonClickUseCase.track(
                buttonName = ButtonName.STORY_LINK.value,
                location = ScreenName.STORY.value,
                action = action,
                contentId = story?.contentId?.toString(),
                url = story?.type,
                actionSequence = story?.let { (it.currentPage + 1).toString() }
            )
        }
    }

    // endregion

    // region Private Helpers

    private fun List<Story>.mergeFavoriteStates(favoriteList: List<Favorite>): List<Story> =
        map { story ->
            val isFav = favoriteList.any { fav -> story.header?.store?.let { fav.id == it.id } ?: false }
            // A story is a favorite when any favorite's id matches its header's store id. A story
            // without a header or store is never a favorite.
            story.copy(isFavorite = isFav)
        }

    // endregion
}
