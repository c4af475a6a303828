// Stand-in for the Facebook Android SDK (sign-in service): the few classes the welcome screen calls.
// There is no Facebook here; a login answers at once with an access token (see LoginManager).
package com.facebook

class FacebookException(message: String? = null) : RuntimeException(message)

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

class AccessToken(val token: String, val userId: String)

interface CallbackManager {
    object Factory {
        fun create(): CallbackManager = object : CallbackManager {}
    }
}
