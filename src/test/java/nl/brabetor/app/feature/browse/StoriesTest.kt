/*
 * Checks StoriesScreenViewModel on its own. open starts it at a story index with openPage and
 * waits until a story is current and loading has ended. One test turns the tutorial off and
 * follows automatic playback and its tracking events. The other walks through the tutorial and
 * checks that a second model no longer shows it.
 */
package nl.brabetor.app.feature.browse

import nl.brabetor.app.feature.story.presentation.viewmodel.StoriesScreenViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import unnamed.StoriesScreenEvent
import unnamed.StoryTutorialStep

class StoriesTest : ScreenTest() {
    private fun open(start: Int) = vm<StoriesScreenViewModel>().also {
        it.openPage(start)
        waitUntil("stories") { it.state.value.currentStory != null && !it.state.value.isLoading }
    }

    private fun skipTutorial() = io { container.appSettingsRepository.update { copy(showStoryTutorial = false) } }

    @Test
    fun storiesOpenAtTheStartPageAdvanceByThemselvesAndFireTheirPixels() {
        skipTutorial()
        val vm = open(1)
        // Start index 1 selects the second story, story-2.
        assertEquals("story-2", vm.state.value.currentStory!!.storyId)
        vm.handleEvent(StoriesScreenEvent.ScreenOpened)
        waitUntil("pixel") { events("pixel").any { it["story"] == "story-2" } }
        // No event is sent: within 20 seconds the slide must move to index 1 by itself.
        waitUntil("second slide by itself", 20000) { vm.state.value.currentStory!!.currentPage == 1 }
        waitUntil("seen reported") { events("story-seen").any { it["story_id"] == "story-2" } }
    }

    @Test
    fun theTutorialShowsOnce() {
        // The tutorial is left on here, so it shows when the model opens.
        val first = open(0)
        assertEquals(StoryTutorialStep.FIRST, first.state.value.tutorialStep)
        first.handleEvent(StoriesScreenEvent.NextTutorialStep)
        assertEquals(StoryTutorialStep.SECOND, first.state.value.tutorialStep)
        first.handleEvent(StoriesScreenEvent.SkipTutorial)
        waitUntil("tutorial closed") { first.state.value.tutorialStep == null }
        // The skip is stored, so a freshly opened model starts with no tutorial step.
        assertNull(open(0).state.value.tutorialStep)
    }
}
