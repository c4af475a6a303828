/*
 * Drives the app's Firebase messaging service directly under Robolectric and checks what reaches
 * the shadow NotificationManager and the backend replacement's tracked events. Each message test
 * builds a RemoteMessage from string pairs and calls push, which waits for the one notification
 * that gets posted. The image cases use the test server, a loopback URL the test expects to fail,
 * and a socket that never accepts, covering load failure and the time cap. The token tests call
 * onNewToken and check the user settings repository and the "push-token" events, once online and
 * once with the network switched off.
 */
package nl.brabetor.app.core.data.notification

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import java.net.InetAddress
import java.net.ServerSocket
import nl.brabetor.app.start.StartTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.Link
import unnamed.LinkType

/** Push messages: shown as notifications, tracked, and new tokens sent to the backend. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PushMessageTest : StartTestBase() {
    /**
     * Built lazily, so the service is only created in tests that touch it, after the per-test
     * setup has run; create() runs the service's onCreate before any message is passed in.
     */
    private val service by lazy { Robolectric.buildService(BrabetorFirebaseMessagingService::class.java).create().get() }
    /**
     * A getter rather than a stored list, so every read sees notifications posted since the
     * previous check.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Granted before each test, because every message test here expects a notification to be
     * posted.
     */
    @Before
    fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    private fun push(vararg data: Pair<String, String>): Notification {
        // Each pair becomes a string extra of the Bundle, and RemoteMessage exposes those extras
        // as its data map.
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))
        await("notification") { notifications.isNotEmpty() }
        // single() fails if more than one notification was posted, so each push test must produce
        // exactly one.
        return notifications.single()
    }

    @Test
    fun pushWithTitleDescriptionAndLinkIsShownWithItsImageAndTracked() {
        // "notification_id" and "notification_type" are what impression tracking depends on (the
        // untracked test below sends no id). "type", "id" and "page" are turned into the Link
        // placed on the content intent.
        val n = push(
            "title" to "New flyer", "description" to "Buurtmarkt week 24", "image" to "${server.baseUrl()}images/banner/push.png",
            "notification_id" to "42", "notification_type" to "flyer", "type" to "FLYER_PAGE", "id" to "1", "page" to "2",
        )
        assertEquals("New flyer", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Buurtmarkt week 24", n.extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE))
        // The PendingIntent's saved intent is what the app receives when the notification is
        // tapped, so it must carry the link and the id.
        val intent = shadowOf(n.contentIntent).savedIntent
        // The string data "1" and "2" come back as the Link's numbers, and the link is read back
        // as a Serializable extra.
        assertEquals(Link(LinkType.FLYER_PAGE, 1, 2, ""), @Suppress("DEPRECATION") intent.getSerializableExtra("notification_link"))
        assertEquals("42", intent.getStringExtra("notification_id"))
        // The impression is sent in the background, so the test waits for it before reading the
        // single event.
        await("impression") { events("notification-impression").isNotEmpty() }
        assertEquals("42", events("notification-impression").single()["notification_id"])
    }

    @Test
    fun pushWhoseImageCannotBeLoadedIsShownWithoutIt() {
        // The test expects loading from this loopback URL to fail; the notification must still be
        // posted, without a picture but with its title.
        val n = push("title" to "Deals", "description" to "Cheaper coffee", "image" to "http://127.0.0.1:9/none.png", "notification_id" to "7", "notification_type" to "offer")
        assertNull(n.extras.get(Notification.EXTRA_PICTURE))
        assertEquals("Deals", n.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun pushWhoseImageServerStallsIsShownWithoutItAfterTheCap() {
        // Port 0 picks a free port, and a backlog of 1 lets the connection queue without ever
        // being accepted, so the image request connects but never gets data. use closes the socket
        // after the check.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { stalled ->
            service.onMessageReceived(RemoteMessage(Bundle().apply { putString("title", "Slow"); putString("image", "http://127.0.0.1:${stalled.localPort}/slow.png") }))
            // The 15-second wait leaves room for the service to give up on the stalled image and
            // post the notification without it.
            await("notification", 15_000) { notifications.isNotEmpty() }
            assertNull(notifications.single().extras.get(Notification.EXTRA_PICTURE))
        }
    }

    @Test
    fun pushWithoutIdOrTypeIsShownButNotTracked() {
        push("title" to "Hello", "description" to "No id here", "notification_type" to "info")
        // idle(300) gives a late impression call time to arrive, so the empty check below is not
        // passing only because tracking has not run yet.
        idle(300)
        assertTrue(events("notification-impression").isEmpty())
    }

    @Test
    fun newTokenIsStoredAndReachesTheBackend() {
        service.onNewToken("device-token-2")
        // pushToken (checked in the offline test) and pushTokenSent are separate settings, so
        // waiting on the sent one covers both storing and sending the token.
        await("token sent") { container.userSettingsRepository.current().pushTokenSent == "device-token-2" }
        assertTrue(events("push-token").any { it["token"] == "device-token-2" })
    }

    @Test
    fun newTokenOfflineIsOnlyStored() {
        // With the network off, the token is expected to end up only in pushToken.
        setNetwork(false)
        service.onNewToken("device-token-3")
        await("stored") { container.userSettingsRepository.current().pushToken == "device-token-3" }
        // This pause gives any send time to happen, so the missing push-token event actually means
        // something.
        idle(300)
        assertFalse(events("push-token").any { it["token"] == "device-token-3" })
    }
}
