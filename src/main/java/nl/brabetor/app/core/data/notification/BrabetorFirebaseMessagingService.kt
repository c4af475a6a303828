/*
 * Handles Firebase Cloud Messaging pushes and token refreshes, doing each job on a new main-thread
 * coroutine. For a message, it reads string fields from the data payload and may download an image
 * off the main thread. It then builds a MainActivity intent carrying the parsed link and ids,
 * shows the notification, and finally records an impression. For a new token, it saves the token
 * to user settings first, and only tries backend registration when a connection is reported.
 */
package nl.brabetor.app.core.data.notification

import android.content.Intent
import android.graphics.BitmapFactory
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.AndroidEntryPoint
import java.net.URL
import javax.inject.Inject
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import nl.brabetor.app.core.error.ErrorReporter
import nl.brabetor.app.core.presentation.MainActivity
import nl.brabetor.app.core.network.ConnectionManager
import unnamed.Logger
import unnamed.NotificationHelper
import unnamed.NotificationLink
import unnamed.NotificationLinkType
import unnamed.RegisterPushNotificationTokenUseCase
import unnamed.TrackNotificationImpressionUseCase
import unnamed.UserSettingsRepository

@AndroidEntryPoint
class BrabetorFirebaseMessagingService : BaseFirebaseMessagingService() {

    @Inject
    lateinit var trackNotificationImpressionUseCase: TrackNotificationImpressionUseCase

    @Inject
    lateinit var registerPushNotificationTokenUseCase: RegisterPushNotificationTokenUseCase

    @Inject
    lateinit var connectionManager: ConnectionManager

    @Inject
    lateinit var userSettingsRepository: UserSettingsRepository

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        showNotification(message)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        registerToken(token)
    }

    private fun showNotification(message: RemoteMessage) {
        // Each message gets its own MainScope, so this work keeps running after onMessageReceived
        // returns.
        MainScope().launch {
            val data = message.data
            // A missing title or description becomes an empty string; the notification is still
            // shown.
            val title = data["title"] ?: ""
            val description = data["description"] ?: ""
            val image = data["image"]
            val notificationId = data["notification_id"]
            val notificationType = data["notification_type"]
            // Any exception, such as a timeout, a malformed URL or an I/O error, falls through to
            // a null bitmap. decodeByteArray also returns null for bytes it cannot decode.
            val imageBitmap = try {
                image?.let {
                    // Caps the image download and decode at 6 seconds. A timeout throws inside the
                    // try, so the notification still appears, just without an image. The blocking
                    // read cannot be cancelled, so the socket gives up by itself at the same cap.
                    withTimeout(6.seconds) {
                        withContext(Dispatchers.IO) {
                            val bytes = URL(it).openConnection().apply { connectTimeout = 6000; readTimeout = 6000 }.getInputStream().use { s -> s.readBytes() }
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.error(e, "Failed to download image from url: $image")
                ErrorReporter.recordException(e)
                null
            }

            val intent = Intent(this@BrabetorFirebaseMessagingService, MainActivity::class.java).apply {
                putExtra("notification_link", parseNotificationLink(data))
                putExtra("notification_id", notificationId)
                putExtra("notification_type", notificationType)
                action = System.currentTimeMillis().toString() // Unique action per notification intent
            }

            NotificationHelper.showNotification(
                this@BrabetorFirebaseMessagingService,
                title,
                description,
                intent,
                imageBitmap
            )
            // Tracking happens only after the notification has been posted, and it runs on the
            // same coroutine.
            trackImpression(notificationId, notificationType)
        }
    }

    private fun registerToken(token: String) {
        MainScope().launch {
            // The token is stored before the connectivity check, so it is saved even when
            // registration is skipped while offline.
            userSettingsRepository.updateSettings { settings ->
                settings.copy(pushToken = token)
            }
            if (connectionManager.isConnected()) {
                registerPushNotificationTokenUseCase()
            }
        }
    }

    private suspend fun trackImpression(
        notificationId: String?,
        notificationType: String?,
    ) {
        // Both values must be non-blank. For example, notification_id "42" with no
        // notification_type skips tracking.
        if (notificationId.isNullOrBlank() || notificationType.isNullOrBlank()) return
        // The use case takes the type first and the id second, which is the reverse of this
        // method's parameters.
        trackNotificationImpressionUseCase(notificationType, notificationId)
    }

    /**
     * Numeric fields that fail to parse are not errors. For example, id "7a" gives a null id, and
     * a missing page gives 0.
     */
    private fun parseNotificationLink(data: Map<String, String>): NotificationLink {
        return NotificationLink(
            type = NotificationLinkType.fromValue(data["type"] ?: ""),
            id = data["id"]?.toIntOrNull(),
            page = data["page"]?.toIntOrNull() ?: 0,
            url = data["url"] ?: ""
        )
    }
}
