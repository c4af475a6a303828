/*
 * Fetches the policy through attempt. Returns null when attempt yields null, otherwise the text,
 * with an error set when that text is blank.
 */
package nl.brabetor.app.feature.privacy_policy.domain.usecase

import nl.brabetor.app.core.data.network.BrabetorApi
import nl.brabetor.app.feature.privacy_policy.domain.model.PolicyResult
import unnamed.attempt

class GetPrivacyPolicyUseCase(private val api: BrabetorApi) {
    suspend operator fun invoke(): PolicyResult? = attempt("Privacy policy") { api.getPrivacyPolicy() }
        ?.let { PolicyResult(it.text, if (it.text.isBlank()) "The privacy policy is empty" else null) }
}
