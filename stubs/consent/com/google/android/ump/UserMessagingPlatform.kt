// Stand-in for Google's User Messaging Platform (the consent form library; not served here). Plain:
// no form is shown and no consent is required, so ads may be requested; no privacy-options form exists.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder { fun build() = ConsentRequestParameters() }
}

class ConsentInformation private constructor() {
    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    val consentStatus: Int get() = NOT_REQUIRED
    val privacyOptionsRequirementStatus get() = PrivacyOptionsRequirementStatus.NOT_REQUIRED

    fun requestConsentInfoUpdate(activity: Activity, params: ConsentRequestParameters, onSuccess: () -> Unit, onFailure: (FormError) -> Unit) =
        onSuccess()

    fun canRequestAds(): Boolean = consentStatus == NOT_REQUIRED || consentStatus == OBTAINED

    companion object {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
        internal val instance = ConsentInformation()
    }
}

object UserMessagingPlatform {
    fun getConsentInformation(context: Context): ConsentInformation = ConsentInformation.instance

    fun loadAndShowConsentFormIfRequired(activity: Activity, onDismissed: (FormError?) -> Unit) = onDismissed(null)

    fun showPrivacyOptionsForm(activity: Activity, onDismissed: (FormError?) -> Unit) =
        onDismissed(FormError(2, "No privacy options form is available"))
}
