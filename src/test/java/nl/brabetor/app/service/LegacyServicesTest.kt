/*
 * Robolectric tests for the older notification service, the translation, discover and FAQ
 * requests, and the update check, all run against the backend from LegacyTest. push feeds a data
 * message to NotificationService on a separate thread, waits for that thread, and returns the
 * newest posted notification; tap reads the intent its content PendingIntent would start. The
 * request managers report through BaseCallback, and load turns that into a plain return value by
 * waiting until onSuccess sets it. Two tests stop the backend and restart it on the same port when
 * they finish.
 */
package nl.brabetor.app.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import backend.BackendServer
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import nl.brabetor.app.activity.LegacyTest
import nl.brabetor.app.activity.OnboardingActivity
import nl.brabetor.app.core.data.network.model.response.FeedDto
import nl.brabetor.app.dataModel.ModelDiscoverView
import nl.brabetor.app.network.manager.request.DiscoverViewRequestManager
import nl.brabetor.app.dataModel.modelFaq.ModelFaq
import nl.brabetor.app.network.manager.request.FAQRequestManager
import nl.brabetor.app.activity.WebActivity
import nl.brabetor.app.core.presentation.MainActivity
import nl.brabetor.app.helper.SharedPreferencesHelper
import nl.brabetor.app.service.notification.NotificationService
import nl.brabetor.app.service.update.UpdateAppManager
import nl.brabetor.app.webservice.translationService.controller.GetTranslationRequestController
import nl.brabetor.app.webservice.translationService.model.TranslationResponseModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.Link
import unnamed.LinkType

@RunWith(RobolectricTestRunner::class)
class LegacyServicesTest : LegacyTest() {
    /**
     * A getter, so each access reads the notification manager's shadow afresh.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * A getter that builds and creates a new service on every access; push keeps one instance in s
     * so the message goes to a single service.
     */
    private val service get() = Robolectric.buildService(NotificationService::class.java).create().get()

    /** Firebase hands a data message to the service on a worker thread. */
    private fun push(vararg data: Pair<String, String>): Notification {
        val message = RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } })
        val s = service
        // join(10_000) waits at most ten seconds for the service to finish before the posted
        // notifications are read.
        Thread { s.onMessageReceived(message) }.apply { start() }.join(10_000)
        // last() takes the newest notification and throws if none was posted.
        return notifications.allNotifications.last()
    }

    /**
     * The PendingIntent's saved intent is what a tap would launch.
     */
    private fun Notification.tap(): Intent = shadowOf(contentIntent).savedIntent

    @Test
    fun aWebsitePushOpensTheWebPage() {
        val url = server.baseUrl() + "promotions/1"
        // The URL points at the test backend and no external flag is set, so the tap must open it
        // in WebActivity.
        val shown = push("type" to "WEBSITE", "url" to url, "title" to "Deals", "description" to "New this week", "badge" to "3")
        assertEquals("Deals", shown.extras.getString(Notification.EXTRA_TITLE))
        // The notification is posted on channel1, and that channel must exist on the manager.
        assertEquals("channel1", shown.channelId)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("channel1"))
        val tap = shown.tap()
        assertEquals(WebActivity::class.java.name, tap.component?.className)
        assertEquals(url, tap.getStringExtra("url"))
        val page = Robolectric.buildActivity(WebActivity::class.java, tap).setup().get()
        // WebActivity built from the tap intent must load the same URL into its WebView.
        assertEquals(url, shadowOf(page.requireViewById<android.webkit.WebView>(nl.brabetor.app.R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun anExternalWebsiteOpensTheBrowserThatResolvesIt() {
        val url = "https://example.com/deals"
        // Registers a browser that resolves this URL, so the package the tap targets can be
        // checked.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.browser"; name = "org.browser.Main" }
        })
        // With external=true, the tap is an ACTION_VIEW intent aimed at the package that resolves
        // the URL.
        val tap = push("type" to "WEBSITE", "url" to url, "external" to "true", "title" to "t").tap()
        assertEquals(Intent.ACTION_VIEW, tap.action)
        assertEquals("org.browser", tap.`package`)
    }

    @Test
    fun aFlyerPagePushOpensMainActivityAtThatPage() {
        val tap = push("type" to "FLYER_PAGE", "id" to "12", "page" to "3", "title" to "t").tap()
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        // id and page are parsed into the Link's numbers, 12 and 3, and its last field stays null.
        assertEquals(Link(LinkType.FLYER_PAGE, 12, 3, null), tap.getSerializableExtra("notification_link"))
    }

    @Test
    fun otherTypesAndBadNumbersOpenMainActivity() {
        // An unsupported type, a non-numeric id and a non-numeric badge must each still post a
        // notification that opens MainActivity.
        for (data in listOf(arrayOf("type" to "CATEGORY"), arrayOf("type" to "FLYER_PAGE", "id" to "x"), arrayOf("badge" to "many"))) {
            // The spread appends each case's pairs after the title.
            val tap = push("title" to "t", *data).tap()
            assertEquals(MainActivity::class.java.name, tap.component?.className)
        }
    }

    @Test
    fun anImagePushShowsThePicture() {
        // Acquiring a client for this authority ensures Picasso's content provider is created
        // before the service loads the image; the client is closed at once.
        app.contentResolver.acquireContentProviderClient("nl.brabetor.app.com.squareup.picasso")!!.close()
        val shown = push("title" to "t", "image" to server.baseUrl() + "images/banner/promotion-1.png")
        // The downloaded image must be attached as the notification's big picture.
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE))
    }

    @Test
    fun aNewTokenIsStoredAndRegistered() {
        // The new token must be stored under push_id_key and sent to the backend, whose push-token
        // event carries it in its data map.
        service.onNewToken("token-42")
        assertEquals("token-42", pref("push_id_key"))
        // Registration is asynchronous, so the tracked events are polled.
        await("registered") { BackendServer.trackedEvents("push-token").any { (it["data"] as Map<*, *>)["token"] == "token-42" } }
    }

    @Test
    fun translationsLoadKeepTheHashAndNotModifiedKeepsTheTexts() {
        // The callback runs off the test thread; the blocking queue hands each result back, and
        // each poll waits at most ten seconds.
        val results = LinkedBlockingQueue<Pair<Boolean, TranslationResponseModel?>>()
        val controller = GetTranslationRequestController(app)
        controller.initRequest { keep, model -> results.put(keep to model) }
        val (keep, model) = results.poll(10, TimeUnit.SECONDS)!!
        // The first load returns full translations: keep is false, a model arrives, and its hash
        // is stored.
        assertFalse(keep)
        assertEquals("Open in browser", model!!.map.storepagewebsiteopeninbrowser)
        assertEquals(model.hash, pref("hash"))
        // With the hash stored, the second request must come back not modified: keep is true, no
        // model arrives, and the stored hash is unchanged.
        controller.initRequest { keep2, model2 -> results.put(keep2 to model2) }
        val (keep2, model2) = results.poll(10, TimeUnit.SECONDS)!!
        assertTrue(keep2)
        assertNull(model2)
        assertEquals(model.hash, pref("hash"))
    }

    /**
     * Wraps a callback request as a blocking call: onSuccess stores the answer, await polls until
     * it is set, and onInvalidResponse fails the test.
     */
    private fun <T> load(request: (BaseCallback<T>) -> Unit): T {
        var answer: T? = null
        request(object : BaseCallback<T> {
            override fun onSuccess(response: T, responseCode: Int) { answer = response }
            override fun onInvalidResponse() = throw AssertionError("invalid response")
        })
        await("answer") { answer != null }
        return answer!!
    }

    @Test
    fun discoverAndFaqRequestsLoadThroughTheirCallbacks() {
        val host = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val discover = DiscoverViewRequestManager.getInstance()
        // The discover view must include an entry with the alias newest, whose feed is loaded
        // next.
        assertTrue(load<ModelDiscoverView> { discover.getViewData(host, "", it) }.any { it.discoverAlias == "newest" })
        val feed = load<FeedDto> { discover.getFeedData(host, "newest", 1, "", it) }
        assertEquals(1, feed.offset)
        // The feed must report offset 1 and hold all but one of its total items; for a total of 5,
        // that is 4 items.
        assertEquals(feed.total - 1, feed.feedItems.size)
        // The expanded categories answer must hold exactly one view, all_categories.
        assertEquals("all_categories", load<ModelDiscoverView> { discover.getExpandedCategories(host, it) }.single().discoverAlias)
        // The FAQ answer must hold two items.
        assertEquals(2, load<ModelFaq> { FAQRequestManager.getInstance().getFAQContent(host, it) }.items.size)
    }

    @Test
    fun aDiscoverAnswerThatIsNoFeedListIsAnInvalidResponse() {
        val host = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val port = server.port()
        server.stop()
        // A stub server on the freed port answers every path with 200 and the body "{}", which the
        // discover request cannot read as its list.
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            // The declared length of 2 matches the two bytes written.
            createContext("/") { x -> x.sendResponseHeaders(200, 2); x.responseBody.use { it.write("{}".toByteArray()) } }
            start()
        }
        var invalid = false
        try {
            DiscoverViewRequestManager.getInstance().getViewData(host, "", object : BaseCallback<ModelDiscoverView> {
                override fun onSuccess(response: ModelDiscoverView, responseCode: Int) = throw AssertionError("parsed")
                override fun onInvalidResponse() { invalid = true }
            })
            await("invalid response") { invalid }
        } finally {
            other.stop(0)
            server = BackendServer.start(port)
        }
    }

    @Test
    fun theUpdateCheckTellsAFirstInstallFromAnUpdateAndClearsTheHashOnce() {
        // Before any change the package counts as a first install; moving lastUpdateTime 60 000 ms
        // later makes it count as an update instead.
        assertTrue(UpdateAppManager.isFirstInstall(app))
        assertFalse(UpdateAppManager.isInstallFromUpdate(app))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime += 60_000
        assertFalse(UpdateAppManager.isFirstInstall(app))
        assertTrue(UpdateAppManager.isInstallFromUpdate(app))
        SharedPreferencesHelper.putString(app, "hash", "old")
        // The first prepareForUpdate clears the stored translation hash; the second leaves the
        // newly stored hash alone, so the hash is cleared only once.
        UpdateAppManager.prepareForUpdate(app)
        assertEquals("", pref("hash"))
        SharedPreferencesHelper.putString(app, "hash", "new")
        UpdateAppManager.prepareForUpdate(app)
        assertEquals("new", pref("hash"))
    }
}
