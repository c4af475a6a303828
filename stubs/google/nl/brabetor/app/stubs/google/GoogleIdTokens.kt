// Stand-in for Google sign-in (sign-in service): hands the welcome screen's Google button an ID token,
// as Google's account picker would. There is no Google account here; [nextUserId] null = the user cancels.
package nl.brabetor.app.stubs.google

import android.app.Activity

object GoogleIdTokens {
    var nextUserId: String? = "stand-in-user"

    fun request(activity: Activity, onResult: (idToken: String?) -> Unit) {
        onResult(nextUserId?.let { "google-id-token-$it" })
    }
}
