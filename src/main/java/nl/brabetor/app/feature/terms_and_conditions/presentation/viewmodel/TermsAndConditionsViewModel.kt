/*
 * Holds the terms-and-conditions screen state and exposes it read-only through `state`. At
 * creation it loads the terms once. It then keeps retrying on each connection change while the
 * state's text is empty. The Refresh event triggers a reload, and the Page event records the page
 * view. The result of every load is copied into the state by `applyTerms`.
 */
package nl.brabetor.app.feature.terms_and_conditions.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import nl.brabetor.app.core.error.ErrorReporter
import unnamed.Analytics
import nl.brabetor.app.core.network.ConnectionManager
import unnamed.GetTermsAndConditionsUseCase
import unnamed.TermsAndConditions
import unnamed.TermsAndConditionsEvent
import unnamed.TermsAndConditionsState
import unnamed.TermsContent
import unnamed.TrackPageViewUseCase
import unnamed.TrackedPage

class TermsAndConditionsViewModel(
    private val getTermsAndConditionsUseCase: GetTermsAndConditionsUseCase,
    private val connectionManager: ConnectionManager,
    private val trackPageViewUseCase: TrackPageViewUseCase
) : ViewModel() {
    private val mutableState = MutableStateFlow(TermsAndConditionsState())
    val state: StateFlow<TermsAndConditionsState> = mutableState.asStateFlow()


    /**
     * `refreshTerms` launches its own coroutine and returns at once, so collection of connection
     * changes starts without waiting for the first load.
     */
    init {
        viewModelScope.launch {
            refreshTerms()
            observeConnection()
        }
    }

    // Reloads the terms whenever the connection changes and nothing has been loaded yet
    private suspend fun observeConnection() {
        // `collect` suspends until `viewModelScope` is cancelled, so the observation lasts for the
        // ViewModel's lifetime.
        connectionManager.observe().collect {
            if (state.value.text.isEmpty()) {
                refreshTerms()
            }
        }
    }

    private fun refreshTerms() {
        // A Refresh event or connection change arriving while the state reports loading is
        // dropped, not queued.
        if (state.value.isLoading) {
            return
        }

        viewModelScope.launch {
            setLoading(true)
            loadTerms()
            // This runs after `loadTerms` returns, including when it produced no terms, so the
            // flag is cleared either way.
            setLoading(false)
        }
    }

    private suspend fun loadTerms() = applyTerms(getTermsAndConditionsUseCase())

    private fun setLoading(loading: Boolean) {
        mutableState.update { it.copy(isLoading = loading) }
    }

    private fun logEvent(page: TrackedPage) {
        Analytics.logEvent(page)
    }

    private suspend fun trackPageView(page: TrackedPage) {
        trackPageViewUseCase(page)
    }

    private fun applyTerms(terms: TermsAndConditions?) {
        // A null result is reported and the state is left as it was.
        if (terms == null) {
            ErrorReporter.report()
            return
        }
        mutableState.update {
            it.copy(
                content = TermsContent.Loaded(terms.text),
                terms = terms.page
            )
        }
    }

    private fun trackTermsAndConditionsPage() {
        viewModelScope.launch {
            // The page view use case completes before the analytics event is logged, since both
            // run in sequence in one coroutine.
            val page = TrackedPage.TERMS_AND_CONDITIONS
            trackPageView(page)
            logEvent(page)
        }
    }

    fun onEvent(event: TermsAndConditionsEvent) {
        when (event) {
            TermsAndConditionsEvent.Refresh -> refreshTerms()
            TermsAndConditionsEvent.Page -> trackTermsAndConditionsPage()
        }
    }
}
