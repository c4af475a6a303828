/*
 * Privacy screen events: fetch on retry, TrackPage once on entry.
 */
package nl.brabetor.app.feature.privacy_policy.presentation.event

sealed interface PrivacyPolicyEvent {
    data object FetchPolicy : PrivacyPolicyEvent
    data object TrackPage : PrivacyPolicyEvent
}
