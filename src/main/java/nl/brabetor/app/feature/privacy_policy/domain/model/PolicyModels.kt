/*
 * Privacy-policy text for display, and a fetch result with optional error.
 */
package nl.brabetor.app.feature.privacy_policy.domain.model

data class PolicyContent(val text: String)

data class PolicyResult(val text: String, val error: String? = null)
