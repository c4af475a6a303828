/*
 * Runs a category screen that shows either flyers or offers for a single category, building on
 * BaseFlyersAndOffersViewModel. applyNavArgs must be called first. Unless state was restored, it
 * takes the category id, title and analytics key from the navigation arguments, and every load
 * method filters by listOf(categoryId). If the title or analytics key is empty, loadCategory
 * fetches both and then refreshes the content. The feedType in state decides the source page used
 * for tracking and the page key.
 */
package nl.brabetor.app.feature.category.presentation.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import nl.brabetor.app.core.presentation.viewmodel.BaseFlyersAndOffersViewModel
import unnamed.CategoryScreenArgs
import unnamed.FeedType
import unnamed.GetCategoryUseCase
import unnamed.GetFlyersFeedUseCase
import unnamed.GetFlyersUseCase
import unnamed.GetOffersFeedUseCase
import unnamed.GetOffersUseCase
import unnamed.SourcePage
import unnamed.TrackPageViewUseCase
import unnamed.TrackingHelper

class CategoryScreenViewModel(
    private val getFlyersFeedUseCase: GetFlyersFeedUseCase,
    private val getFlyersUseCase: GetFlyersUseCase,
    private val getOffersFeedUseCase: GetOffersFeedUseCase,
    private val getOffersUseCase: GetOffersUseCase,
    private val getCategoryUseCase: GetCategoryUseCase,
    private val trackPageViewUseCase: TrackPageViewUseCase,
) : BaseFlyersAndOffersViewModel() {

    /**
     * Stays -1 until applyNavArgs copies the id from the navigation arguments.
     */
    private var categoryId: Int = -1
    private var title: String = ""
    private var analyticsKey: String = ""

    override val sourcePage: SourcePage
        get() = if (state.value.feedType == FeedType.FLYERS) SourcePage.CATEGORY_FLYERS else SourcePage.CATEGORY_OFFERS

    override val pageTitle: String get() = title

    /**
     * Makes the same FLYERS-or-other choice as sourcePage, then returns that page's key.
     */
    override suspend fun pageKeyProvider(): Any = when (state.value.feedType) {
        FeedType.FLYERS -> SourcePage.CATEGORY_FLYERS
        else -> SourcePage.CATEGORY_OFFERS
    }.key()

    override suspend fun trackingData(): Map<String, Any> = TrackingHelper.trackingDataFor(analyticsKey)

    override suspend fun loadFlyersFeed(cursor: String?) =
        getFlyersFeedUseCase(cursor = cursor, categoryIds = listOf(categoryId))

    override suspend fun loadFlyers(page: Int, cursor: String?) =
        getFlyersUseCase(page, cursor = cursor, categoryIds = listOf(categoryId))

    override suspend fun loadOffersFeed(cursor: String?) =
        getOffersFeedUseCase(cursor = cursor, categoryIds = listOf(categoryId))

    override suspend fun loadOffers(page: Int, cursor: String?) =
        getOffersUseCase(page, cursor = cursor, categoryIds = listOf(categoryId))

    /**
     * Records the view both through the use case and through TrackingHelper. It does this inside a
     * coroutine, so the call returns at once.
     */
    override fun trackPage(sourcePage: SourcePage) {
        viewModelScope.launch {
            trackPageViewUseCase(sourcePage, categoryId = categoryId)
            TrackingHelper.trackPageView(sourcePage, categoryId)
        }
    }

    fun applyNavArgs(navArgs: CategoryScreenArgs) {
        // A restored instance keeps its fields and state, so navigation arguments never overwrite
        // data that was already loaded.
        if (!isRestored()) {
            clearState()
            categoryId = navArgs.categoryId
            title = navArgs.title
            analyticsKey = navArgs.analyticsKey
            restoreState(navArgs.flyersData, navArgs.offersData, navArgs.feedType)
            setFlyersReady(true)
            setOffersReady(true)
        }
        // This check also runs after a restore, so missing values are fetched in either case.
        if (title.isEmpty() || analyticsKey.isEmpty()) {
            loadCategory()
        }
        viewModelScope.launch {
            invokeLoadPage()
        }
    }

    // Fetches the title and analytics key when the navigation arguments lacked them.
    private fun loadCategory() {
        viewModelScope.launch {
            // A null category leaves the title and key unchanged, but the content is still
            // refreshed.
            getCategoryUseCase(categoryId)?.let { category ->
                title = category.title
                analyticsKey = category.analyticsKey
            }
            refreshContent()
        }
    }
}
