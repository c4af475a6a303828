/*
 * Privacy screen state. A null content makes PrivacyScreen show loading or retry.
 */
package nl.brabetor.app.feature.privacy_policy.presentation.state

import nl.brabetor.app.feature.privacy_policy.domain.model.PolicyContent

data class PrivacyPolicyState(
    val isLoading: Boolean = false,
    val content: PolicyContent? = null,
    val error: String? = null,
)
