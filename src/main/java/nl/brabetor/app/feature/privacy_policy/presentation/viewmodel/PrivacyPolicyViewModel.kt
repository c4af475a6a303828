package nl.brabetor.app.feature.privacy_policy.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import nl.brabetor.app.core.analytics.Analytics
import nl.brabetor.app.core.analytics.domain.usecase.TrackPageViewUseCase
import nl.brabetor.app.core.analytics.model.PageView
import nl.brabetor.app.core.error.ErrorReporter
import nl.brabetor.app.core.network.ConnectionManager
import nl.brabetor.app.feature.privacy_policy.domain.model.PolicyContent
import nl.brabetor.app.feature.privacy_policy.domain.model.PolicyResult
import nl.brabetor.app.feature.privacy_policy.domain.usecase.GetPrivacyPolicyUseCase
import nl.brabetor.app.feature.privacy_policy.presentation.event.PrivacyPolicyEvent
import nl.brabetor.app.feature.privacy_policy.presentation.state.PrivacyPolicyState

/**
 * Owns the privacy-policy screen UI state. Loads the policy on creation and again
 * whenever the connection emits while no policy text has been loaded yet.
 */
class PrivacyPolicyViewModel(
    private val getPrivacyPolicyUseCase: GetPrivacyPolicyUseCase,
    private val connectionManager: ConnectionManager,
    private val trackPageViewUseCase: TrackPageViewUseCase
) : ViewModel() {

    private val mutableState = MutableStateFlow(PrivacyPolicyState())

    val state: StateFlow<PrivacyPolicyState> =
        mutableState.asStateFlow()

    init {
        viewModelScope.launch {
            fetchPolicy()
            // observeConnection keeps suspending while the flow emits, so it must run last here.
            // fetchPolicy launches its own job and returns at once.
            observeConnection()
        }
    }

    fun handleEvent(event: PrivacyPolicyEvent) =
        when (event) {
            PrivacyPolicyEvent.FetchPolicy -> fetchPolicy()
            PrivacyPolicyEvent.TrackPage -> trackPrivacyPage()
        }

    /** Refetches the policy on every connection emission while no policy text is loaded. */
    private suspend fun observeConnection() {

        connectionManager.connectionState().collect {

            // Null content and empty text both count as not loaded, so a response with empty text
            // is fetched again on every connection emission.
            if (mutableState.value.content?.text.orEmpty().isEmpty()) {
                fetchPolicy()
            }
        }
    }

    /** Loads the policy unless a load is already in flight. */
    private fun fetchPolicy() {

        // Connection emissions or events that arrive during a load are dropped, not queued.
        if (mutableState.value.isLoading) return

        viewModelScope.launch {
            setLoading(true)
            // Loading is cleared only after the result is applied, so a later emission already
            // sees the new text.
            requestPolicy()
            setLoading(false)
        }
    }

    private suspend fun requestPolicy() {
        applyPolicy(getPrivacyPolicyUseCase())
    }

    /** Reports the privacy page view to the tracking use case and to analytics. */
    private fun trackPrivacyPage() {
        viewModelScope.launch {
            val pageView = PageView.PRIVACY
            // The suspending use case call finishes before the analytics call runs.
            sendPageView(pageView)
            logPageView(pageView)
        }
    }

    private suspend fun sendPageView(pageView: PageView) {
        trackPageViewUseCase(pageView)
    }

    private fun logPageView(pageView: PageView) {
        Analytics.trackPage(pageView)
    }

    private fun applyPolicy(result: PolicyResult?) {

        // A null result only gets reported and leaves content and error unchanged. Loading is
        // still cleared afterwards.
        if (result == null) {
            ErrorReporter.reportMissingResult()
            return
        }

        mutableState.update {
            // Error is always overwritten with the result's value, clearing an earlier error.
            it.copy(
                content = PolicyContent(result.text),
                error = result.error
            )
        }
    }

    /**
     * Sets the loading flag with a compare-and-set loop, retrying on the latest value
     * if the state changed meanwhile.
     */
    private fun setLoading(loading: Boolean) {

        var value = mutableState.value

        while (!mutableState.compareAndSet(value, value.copy(isLoading = loading))) {
            value = mutableState.value
        }
    }
}
