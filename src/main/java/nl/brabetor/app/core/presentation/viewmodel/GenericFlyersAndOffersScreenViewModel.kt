/*
 * ViewModel for a generic flyers-and-offers screen: it plugs the flyer and offer use cases into
 * the base loading flow and scopes every load by the page id of the currently selected flyer or
 * offer. It also reports a page view after each selection or update. Call initialize first: it
 * applies navigation arguments once and starts a content load on every call.
 */
package nl.brabetor.app.core.presentation.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import unnamed.ContentType
import unnamed.GetFlyersFeedUseCase
import unnamed.GetFlyersUseCase
import unnamed.GetOffersFeedUseCase
import unnamed.GetOffersUseCase
import unnamed.NavArgs
import unnamed.PageItem
import unnamed.PageTracker
import unnamed.SourcePage
import unnamed.TrackPageViewUseCase

class GenericFlyersAndOffersScreenViewModel(
    private val getFlyersFeedUseCase: GetFlyersFeedUseCase,
    private val getFlyersUseCase: GetFlyersUseCase,
    private val getOffersFeedUseCase: GetOffersFeedUseCase,
    private val getOffersUseCase: GetOffersUseCase,
    private val trackPageViewUseCase: TrackPageViewUseCase
) : BaseFlyersAndOffersViewModel() {

    /**
     * Both overrides return the same value, so the selected and current page ids never differ in
     * this screen.
     */
    override suspend fun loadSelectedPageId() = getSelectedPageId()

    override suspend fun loadCurrentPageId() = getSelectedPageId()

    override suspend fun loadFlyersFeed(pageId: String?) = getFlyersFeedUseCase(pageId = pageId)

    override suspend fun loadFlyers(page: Int, pageId: String?) = getFlyersUseCase(page, pageId = pageId)

    override suspend fun loadOffersFeed(pageId: String?) = getOffersFeedUseCase(pageId = pageId)

    override suspend fun loadOffers(page: Int, pageId: String?) = getOffersUseCase(page, pageId = pageId)

    fun initialize(navArgs: NavArgs) {
        // Repeated calls skip setup so navigation arguments are applied only once, but still
        // reload content below.
        if (!isInitialized) {
            markInitialized()
            setNavArguments(navArgs.title, navArgs.flyersPageId, navArgs.offersPageId)
            setFlyersEnabled(true)
            setOffersEnabled(true)
        }
        viewModelScope.launch {
            loadContent()
        }
    }

    override fun getDefaultSourcePage(): SourcePage {
        return PageTracker.instance.getConfig().defaultSourcePage
    }

    override fun getSelectedItemTitle(): String {
        val state = _uiState.value
        return when (state.contentType) {
            // Returns an empty title when nothing is selected or the selected id is missing from
            // the loaded list.
            ContentType.FLYERS -> state.flyers.find { it.id == state.selectedFlyerId }?.title ?: ""
            ContentType.OFFERS -> state.offers.find { it.id == state.selectedOfferId }?.title ?: ""
        }
    }

    override suspend fun selectItem(item: PageItem?) {
        // Tracking runs after the base update so the tracked page comes from the newly selected
        // item.
        super.selectItem(item)
        trackPageView(getDefaultSourcePage())
    }

    override suspend fun updateItem(item: PageItem?) {
        super.updateItem(item)
        trackPageView(getDefaultSourcePage())
    }

    // The given source page is not used; the page is derived from the selected item instead.
    override fun trackPageView(sourcePage: SourcePage) {
        // Resolved before launching so the page matches the selection at call time, not whenever
        // the coroutine runs.
        val trackedSourcePage = getTrackedSourcePage()
        viewModelScope.launch {
            trackPageViewUseCase(trackedSourcePage)
            PageTracker.instance.trackSourcePage(trackedSourcePage, pageId = trackedSourcePage.id)
        }
    }

    /**
     * Gets the selected pageId from the current content type (flyer or offer), or an empty string.
     */
    private fun getSelectedPageId(): String = when (_uiState.value.contentType) {
        ContentType.FLYERS -> selectedFlyer?.pageId ?: ""
        // An empty string means no item is selected for the active content type.
        ContentType.OFFERS -> selectedOffer?.pageId ?: ""
    }

    private fun getTrackedSourcePage(): SourcePage {
        val pageId = getSelectedPageId()
        // For example, a selected flyer with pageId "" or " " is tracked as the configured default
        // page; otherwise the id is converted with SourcePage.from.
        return if (pageId.isBlank()) PageTracker.instance.getConfig().defaultSourcePage else SourcePage.from(pageId)
    }
}
