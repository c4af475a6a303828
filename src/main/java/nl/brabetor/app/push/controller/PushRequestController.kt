package nl.brabetor.app.push.controller

import kotlinx.coroutines.launch
import nl.brabetor.app.application.App
import nl.brabetor.app.push.model.PushNotificationModel
import unnamed.AppScope

/** Registers a push token with the backend (the same endpoint the Kotlin app uses), off the main thread. */
class PushRequestController {
    /** [response] is the registered model, or null with the HTTP status (-1: no answer) in [errorStatus]. */
    fun interface Callback {
        fun onResult(response: PushNotificationModel?, errorStatus: Int)
    }

    fun register(model: PushNotificationModel, callback: Callback) {
        AppScope.scope().launch {
            val status = runCatching {
                App.getInstance().networkService.registerPushToken(model.token, model.platform, model.provider).code()
            }.getOrDefault(-1)
            if (status in 200..299) callback.onResult(model, 0) else callback.onResult(null, status)
        }
    }
}
