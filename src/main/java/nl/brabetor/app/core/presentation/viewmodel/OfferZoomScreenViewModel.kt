/*
 * Records analytics when the user backs out of the offer image zoom screen. setArgs stores the
 * screen arguments, and a later back-click event uses the stored offer id and source screen to
 * send two tracking calls. One is a view event sent through the injected use case, the other a
 * click-out event sent through ClickTracker. setArgs has to run before any event, or the defaults
 * are reported, such as offer id -1.
 */
package nl.brabetor.app.core.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import unnamed.ClickTracker
import unnamed.OfferZoomScreenArgs
import unnamed.OfferZoomScreenEvent
import unnamed.OfferZoomSource
import unnamed.TrackButtonClickUseCase
import unnamed.TrackingButton
import unnamed.TrackingPosition
import unnamed.TrackingScreen
import unnamed.TrackingView

class OfferZoomScreenViewModel(
    private val trackButtonClickUseCase: TrackButtonClickUseCase
): ViewModel() {
    private var offerId: Int = -1
    private var imageUrl: String? = null
    private var offerTitle: String = ""
    private var sourceScreen: OfferZoomSource = OfferZoomSource.OFFER_SCREEN

    fun setArgs(args: OfferZoomScreenArgs) {
        offerId = args.offerId
        offerTitle = args.offerTitle
        imageUrl = args.imageUrl
        sourceScreen = args.sourceScreen
    }

    fun handleEvent(event: OfferZoomScreenEvent) {
        when (event) {
            OfferZoomScreenEvent.BackClicked -> trackBackClick()
        }
    }

    private fun trackBackClick() {
        viewModelScope.launch {
            // This call starts its own coroutine and returns at once, so the click-out tracking
            // below does not wait for the view tracking to finish.
            trackOfferImageZoomView()

            ClickTracker.trackClickOut(
                viewName = TrackingView.CLICK_OUT_OFFER,
                assetId = offerId,
                buttonText = TrackingButton.BACK.value
            )
        }
    }

    private fun trackOfferImageZoomView() {
        // The source screen picks the reported position: for example SHOPPING_LIST_SCREEN gives
        // OFFER_IMAGE_ZOOM_SHOPPING_LIST.
        val bottomMenu: TrackingPosition = when (sourceScreen) {
            OfferZoomSource.OFFER_SCREEN -> TrackingPosition.OFFER_IMAGE_ZOOM
            OfferZoomSource.SHOPPING_LIST_SCREEN -> TrackingPosition.OFFER_IMAGE_ZOOM_SHOPPING_LIST
        }

        viewModelScope.launch {
            trackButtonClickUseCase(
                screenName = TrackingScreen.VIEW_OFFER.value,
                viewName = TrackingView.OFFER.value,
                bottomMenu = bottomMenu,
                assetType = "offer",
                assetId = offerId.toString()
            )
        }
    }
}
