/*
 * Holds the terms screen state: content is Empty or Loaded, and text gives the loaded text or an
 * empty string. The two events ask for a refresh or the page.
 */
package unnamed

data class TermsAndConditions(val text: String, val page: String)

sealed interface TermsContent {
    data object Empty : TermsContent
    data class Loaded(val text: String) : TermsContent
}

data class TermsAndConditionsState(
    val isLoading: Boolean = false,
    val content: TermsContent = TermsContent.Empty,
    val terms: String = "",
) {
    val text: String get() = (content as? TermsContent.Loaded)?.text.orEmpty()
}

sealed interface TermsAndConditionsEvent {
    data object Refresh : TermsAndConditionsEvent
    data object Page : TermsAndConditionsEvent
}
