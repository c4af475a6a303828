/*
 * Story viewer that draws the view model's current story, its slide, a progress bar and the
 * three-step tutorial. Taps, presses and lifecycle changes are turned into StoriesScreenEvent
 * calls, and flyer navigation goes through the main view model. ON_RESUME and ON_PAUSE send
 * ScreenOpened and ScreenPaused, so the view model hears each time the screen becomes visible or
 * stops being so. The start page is opened once for each startPage value.
 */
package nl.brabetor.app.feature.story.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import nl.brabetor.app.core.presentation.screen.mainViewModel
import nl.brabetor.app.feature.story.presentation.viewmodel.StoriesScreenViewModel
import unnamed.MainEvent
import unnamed.OfflineNotifier
import unnamed.StoriesScreenEvent
import unnamed.StorySlide

/** Stories: the current story's slide with its progress, the tutorial on first use, and the link to the slide's flyer page. */
@Composable
fun StoriesScreen(vm: StoriesScreenViewModel, startPage: Int, nav: NavHostController) {
    val state by vm.state.collectAsStateWithLifecycle()
    val main = mainViewModel()
    val offlineNotices by OfflineNotifier.offlineNotices.collectAsStateWithLifecycle()
    // Captures the notice count at first composition. The offline line therefore appears only for
    // notices raised after opening: with 3 at start and 4 now, it shows.
    val initialNotices = remember { offlineNotices }
    LaunchedEffect(startPage) { vm.openPage(startPage) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.handleEvent(StoriesScreenEvent.ScreenOpened) }
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) { vm.handleEvent(StoriesScreenEvent.ScreenPaused) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TextButton({ nav.popBackStack() }) { Text("Close") }
        if (state.isLoading) Text("Loading…")
        if (offlineNotices > initialNotices) Text("You are offline")
        state.tutorialStep?.let { step ->
            Text("Tutorial ${step.ordinal + 1} of 3")
            Row {
                TextButton({ vm.handleEvent(StoriesScreenEvent.PreviousTutorialStep) }) { Text("Back") }
                TextButton({ vm.handleEvent(StoriesScreenEvent.NextTutorialStep) }) { Text("Next tip") }
                TextButton({ vm.handleEvent(StoriesScreenEvent.SkipTutorial) }) { Text("Skip") }
            }
        }
        // Without a current story, nothing below this line is drawn; Close, the loading line and
        // the tutorial remain.
        val story = state.currentStory ?: return@Column
        Text("Story ${state.currentStoryPageIndex + 1} of ${state.stories.size}: ${story.title}")
        story.header?.let { h -> TextButton({ vm.handleEvent(StoriesScreenEvent.StoreNameClicked) }) { Text(h.title + if (story.isFavorite) " ★" else "") } }
        Text("Slide ${story.currentPage + 1} of ${story.pages.size}")
        // The indicator reads progress through a lambda; if the progress list is shorter than
        // currentPage, the bar shows 0.
        LinearProgressIndicator({ story.progress.getOrElse(story.currentPage) { 0f } }, Modifier.fillMaxWidth())
        // getOrNull yields null when currentPage is outside pages, and then neither the image nor
        // the flyer button is drawn.
        val slide = story.pages.getOrNull(story.currentPage)
        if (slide != null) {
            // Pressing and holding the slide pauses it; the press starts a new interaction.
            AsyncImage(slide.imageUrl, story.title, Modifier.fillMaxWidth().height(240.dp).pointerInput(Unit) {
                // tryAwaitRelease returns both on release and on cancellation, so ResumeProgress
                // always follows the pause.
                detectTapGestures(onPress = {
                    vm.handleEvent(StoriesScreenEvent.ResetInteraction); vm.handleEvent(StoriesScreenEvent.PauseProgress)
                    tryAwaitRelease(); vm.handleEvent(StoriesScreenEvent.ResumeProgress)
                })
            })
            Button({
                vm.handleEvent(StoriesScreenEvent.SlideClicked(slide))
                // SlideClicked is always sent first. Navigation happens only for slides with a
                // flyerId, and a missing flyerPageId or a non-offer slide is passed as -1.
                slide.flyerId?.let { main.onEvent(MainEvent.FlyerPageClicked(it, offerIdOf(slide), slide.flyerPageId ?: -1)) }
            }) { Text(if (slide is StorySlide.Offer || slide is StorySlide.OfferPage) "View offer in flyer" else "View in flyer") }
        }
        story.ad?.let { Text("Advertisement (${it.adUnitId})") }
        Row {
            Button({ vm.handleEvent(StoriesScreenEvent.PreviousPage) }) { Text("Previous") }
            Button({ vm.handleEvent(StoriesScreenEvent.NextPage) }) { Text("Next") }
            // Requests the story after the current one by index: at index 2 it asks for page 3.
            Button({ vm.handleEvent(StoriesScreenEvent.PageSelected(state.currentStoryPageIndex + 1)) }) { Text("Next story") }
        }
        TextButton({ vm.handleEvent(StoriesScreenEvent.RestartPage) }) { Text("Restart slide") }
    }
}

/**
 * Only the two offer kinds carry a usable objectId; every other slide gives -1.
 */
private fun offerIdOf(slide: StorySlide) = if (slide is StorySlide.Offer || slide is StorySlide.OfferPage) slide.objectId else -1
