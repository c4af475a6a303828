// Stand-in for the Facebook Android SDK's LoginManager (sign-in service). A login answers the registered
// callback at once: with a token for [nextUserId], with onCancel when it is null, or with onError when
// [nextError] is set. The same user id always gives the same token.
package com.facebook.login

import androidx.activity.result.ActivityResultRegistryOwner
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException

class LoginResult(val accessToken: AccessToken, val recentlyGrantedPermissions: Set<String>)

class LoginManager private constructor() {
    private val callbacks = mutableMapOf<CallbackManager, FacebookCallback<LoginResult>>()
    var currentAccessToken: AccessToken? = null
        private set

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbacks[callbackManager] = callback
    }

    fun unregisterCallback(callbackManager: CallbackManager) {
        callbacks.remove(callbackManager)
    }

    fun logOut() {
        currentAccessToken = null
    }

    fun logInWithReadPermissions(owner: ActivityResultRegistryOwner, callbackManager: CallbackManager, permissions: Collection<String>) {
        val callback = callbacks[callbackManager] ?: return
        val user = nextUserId
        when {
            nextError != null -> callback.onError(FacebookException(nextError))
            user == null -> callback.onCancel()
            else -> AccessToken("fb-token-$user", user).let {
                currentAccessToken = it
                callback.onSuccess(LoginResult(it, permissions.toSet()))
            }
        }
    }

    companion object {
        private val shared by lazy { LoginManager() }
        var nextUserId: String? = "stand-in-user"
        var nextError: String? = null

        @JvmStatic
        fun getInstance(): LoginManager = shared
    }
}
