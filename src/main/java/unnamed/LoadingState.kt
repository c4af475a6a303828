/*
 * Models the loading screen: its stage, optional ad and promotion, the events it sends, where it
 * navigates afterwards, and the promotion web page's load states.
 */
package unnamed

/**
 * The UI state starts at START by default.
 */
enum class LoadingStage { START, STOP, FINISH }

data class LoadingScreenUiState(
    val stage: LoadingStage = LoadingStage.START,
    val forceLoading: Boolean = false,
    val adView: SplashBannerAd? = null,
    val promotion: Promotion? = null,
    val lastUpdatedText: String = "",
)

sealed interface LoadingScreenEvent {
    data object Retry : LoadingScreenEvent
    data object Continue : LoadingScreenEvent
    data object Finish : LoadingScreenEvent
    data object ScreenShown : LoadingScreenEvent
    data class PromotionLoadStateChanged(val state: PromotionWebContent.LoadState) : LoadingScreenEvent
    data class PromotionClicked(val promotion: Promotion) : LoadingScreenEvent
    data class AdContainerMeasured(val width: Int, val height: Int) : LoadingScreenEvent
}

sealed interface LoadingScreenNavigation {
    /**
     * The property type is written as unnamed.Destination because this nested class has the same
     * name and would otherwise shadow the top-level type.
     */
    data class Destination(val route: unnamed.Destination) : LoadingScreenNavigation
    data object Default : LoadingScreenNavigation
}

/** The splash promotion's web page. */
object PromotionWebContent {
    /**
     * Error keeps a nullable description, so a failure can be reported without any text.
     */
    sealed interface LoadState {
        data object Loading : LoadState
        data object Loaded : LoadState
        data class Error(val description: String?) : LoadState
    }
}
