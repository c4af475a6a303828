/*
 * Checks FlyerScreenViewModel directly, without any UI. Each test takes a model from the base
 * class's vm, starts it on a flyer, then feeds it FlyerScreenEvents and reads uiState. open calls
 * start and then waits until both the flyer and its offer count are set, so assertions never read
 * a half-loaded state. Page tracking is checked through recorded analytics events, and the online
 * switch and settings writes come from the base class.
 */
package nl.brabetor.app.feature.browse

import nl.brabetor.app.feature.flyer.presentation.viewmodel.FlyerScreenViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.compose.ui.geometry.Rect
import java.time.Instant
import java.time.temporal.ChronoUnit
import unnamed.CoachMarkTarget
import unnamed.FlyerEndPage
import unnamed.FlyerPage
import unnamed.FlyerScreenEvent
import unnamed.TranslationKey
import unnamed.UiText

class FlyerTest : BrowseTest() {
    /**
     * -1 is passed for offerId and page when a test asks for neither; start must run before
     * uiState holds anything to wait for.
     */
    private fun open(flyerId: Int, offerId: Int = -1, page: Int = -1) = vm<FlyerScreenViewModel>().also {
        it.start(flyerId, offerId, page)
        waitUntil("flyer") { it.uiState.value.flyer != null && it.uiState.value.offerCount != null }
    }

    @Test
    fun pagingThroughTracksOnePageViewPerPageAndMarksTheLast() {
        val vm = open(1)
        // Flyer 1 has three real pages, ids 101 to 103, followed by one end page, so pages holds
        // four entries.
        assertEquals(listOf(101, 102, 103), vm.uiState.value.pages.filterIsInstance<FlyerPage>().map { it.id })
        assertTrue(vm.uiState.value.pages.last() is FlyerEndPage)
        (0..2).forEach { vm.onEvent(FlyerScreenEvent.PageSelected(it)) }
        waitUntil("page views") { events("flyer-page-view").size == 3 }
        val views = events("flyer-page-view").sortedBy { it["page_number"].toString() }
        assertEquals(listOf("1", "2", "3"), views.map { it["page_number"] })
        // is_last_page is set only on the event for the third and last real page; the other two
        // events lack the key, so the lookup gives null.
        assertEquals(listOf(null, null, true), views.map { it["is_last_page"] })
    }

    @Test
    fun opensAtTheRequestedPageOrThePageOfTheOffer() {
        // Page id 102 is the flyer's second page, so the initial index is 1.
        assertEquals(1, open(1, page = 102).uiState.value.initialPage)
        // Without a page, offer 1003 decides where the flyer opens: it lies on the second page,
        // index 1, and is also marked as highlighted.
        val vm = open(1, offerId = 1003)
        assertEquals(1, vm.uiState.value.initialPage)
        assertEquals(1003, vm.uiState.value.highlightedOfferId)
    }

    @Test
    fun endPageShowsStoreAndRelatedFlyersAndGetsItsBannerNearTheEnd() {
        val vm = open(1)
        // Right after opening, the end page has no banner; selecting page 0 is already enough to
        // fill it.
        assertNull((vm.uiState.value.pages[3] as FlyerEndPage).ad)
        vm.onEvent(FlyerScreenEvent.PageSelected(0))
        assertNotNull((vm.uiState.value.pages[3] as FlyerEndPage).ad)
        // Both end-page feeds load only when requested, each with the end page's index 3.
        vm.onEvent(FlyerScreenEvent.RelatedFlyersRequested(3))
        vm.onEvent(FlyerScreenEvent.StoreFeedRequested(3))
        waitUntil("end page feeds") { (vm.uiState.value.pages[3] as FlyerEndPage).let { it.storeFeed != null && it.relatedFlyers != null } }
        val end = vm.uiState.value.pages[3] as FlyerEndPage
        assertTrue(end.storeFeed!!.items!!.isNotEmpty())
        // The related flyers leave out the flyer's own store, id 1.
        assertTrue(end.relatedFlyers!!.items.isNotEmpty() && end.relatedFlyers!!.items.none { it.storeId == 1 })
    }

    @Test
    fun nextFlyerReplacesThePages() {
        val vm = open(1)
        vm.onEvent(FlyerScreenEvent.NextFlyerClicked)
        // Both conditions together make sure pages are read only after loading has ended for the
        // new flyer.
        waitUntil("next flyer") { vm.uiState.value.flyer?.id != 1 && !vm.uiState.value.isLoading }
        val next = vm.uiState.value.flyer!!
        assertEquals(next.id, vm.uiState.value.pages.first().flyerId)
        // pages holds every page of the next flyer plus one end page, hence pageCount + 1.
        assertEquals(next.pageCount + 1, vm.uiState.value.pages.size)
    }

    @Test
    fun offlineLoadsNothingAndLoadsWhenBack() {
        online(false)
        val vm = vm<FlyerScreenViewModel>()
        vm.start(2, -1, -1)
        // A condition that is already true returns at once; the 200 ms of real time after it give
        // any load that did start the chance to finish before the null check.
        waitUntil("settle") { true }
        Thread.sleep(200)
        assertNull(vm.uiState.value.flyer)
        online(true)
        // Going online again must load flyer 2 without another call to start.
        waitUntil("flyer after reconnect") { vm.uiState.value.flyer?.id == 2 }
    }

    @Test
    fun theFavouritesCoachMarkShowsOnceThenTheHotspotOne() {
        // The install date is set eight days back before opening, so the coach-mark logic sees an
        // installation more than a week old.
        io { container.appSettingsRepository.update { copy(installDate = Instant.now().minus(8, ChronoUnit.DAYS)) } }
        val vm = open(1)
        // One 1 × 1 target serves both marks, since the test checks which mark shows and not
        // where.
        val target = CoachMarkTarget(Rect(0f, 0f, 1f, 1f), null)
        vm.onEvent(FlyerScreenEvent.FavoriteButtonPositioned(target))
        vm.onEvent(FlyerScreenEvent.HotspotPositioned(0, target))
        // With both targets reported, a settled page is what brings up a mark.
        vm.onEvent(FlyerScreenEvent.PageSettled(0))
        waitUntil("favourites mark") { vm.uiState.value.markState != null }
        assertEquals(TranslationKey.CREATING_FAVORITES, (vm.uiState.value.markState!!.title as UiText.Key).key)
        // Dismissing the first mark and settling the page again must bring up the hotspot mark
        // instead of repeating the favourites one.
        vm.uiState.value.markState!!.onDismiss()
        vm.onEvent(FlyerScreenEvent.PageSettled(0))
        waitUntil("hotspot mark") { vm.uiState.value.markState != null }
        assertEquals(TranslationKey.HOTSPOTS, (vm.uiState.value.markState!!.title as UiText.Key).key)
    }
}
