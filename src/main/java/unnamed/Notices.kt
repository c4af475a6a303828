package unnamed

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import nl.brabetor.app.core.error.ErrorReporter

/** The one-line notice (success or error) that the sign-in and profile screens show. */
object Messages {
    data class Message(val text: UiText, val isError: Boolean)

    private val state = MutableStateFlow<Message?>(null)
    val current: StateFlow<Message?> = state.asStateFlow()

    fun showError(text: UiText) { state.value = Message(text, true) }
    fun showSuccess(text: UiText) { state.value = Message(text, false) }
    fun clear() { state.value = null }
}

object ErrorNotifier {
    fun showGenericError() = Messages.showError(UiText.Key(TranslationKey.GENERIC_ERROR))
}

typealias ErrorMessenger = ErrorNotifier
typealias GlobalErrorHandler = ErrorNotifier

object ErrorHandler {
    fun handle(throwable: Throwable) = Logger.error(throwable)
}

object FirebaseManager {
    fun logHandledException(throwable: Throwable) = ErrorReporter.report(throwable)
}
