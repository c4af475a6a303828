package nl.brabetor.app.core.data.notification

import com.google.firebase.messaging.FirebaseMessagingService
import unnamed.BaseApplication

/** The part of Hilt's generated service base: fills the injected fields from the app container. */
open class BaseFirebaseMessagingService : FirebaseMessagingService() {
    override fun onCreate() {
        super.onCreate()
        BaseApplication.container.inject(this)
    }
}
