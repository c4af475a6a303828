/*
 * Checks what the real Application's start does, and what its container's repositories and
 * services then do, with the backend replacement from BackendAppTest answering network calls. Much
 * of the start-up runs asynchronously, so tests poll with await, which runs the main looper's
 * queued work between checks and gives up after ten seconds of wall time. The server and the
 * events it has tracked live for the whole test class, so a test that counts events clears them
 * first. Fresh AppSettingsRepository instances over the same Application show what was persisted
 * rather than only held in memory.
 */
package nl.brabetor.app

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import backend.BackendServer
import coil.decode.ImageDecoderDecoder
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import nl.brabetor.app.core.data.network.backendApi
import nl.brabetor.app.core.data.network.backendHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import unnamed.AppSettingsRepository
import unnamed.PageType
import unnamed.StartupChecks
import unnamed.StringKey
import unnamed.UiText

/** The process start against the backend replacement, through the real Application and its container. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest : BackendAppTest() {
    @Test
    fun processStartRunsEveryStep() {
        // Identity, not equality: the static instance must be the very object Robolectric created
        // as the Application.
        assertTrue(BrabetorApplication.instance === app)
        assertTrue(FirebaseApp.getApps(app).isNotEmpty())
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertTrue(nm.getNotificationChannel(StartupChecks.CHANNEL_ID) != null)
        // Only the presence of ImageDecoderDecoder's factory among the loader's decoder factories
        // is checked, not its position.
        assertTrue(app.createImageLoader().components.decoderFactories.any { it is ImageDecoderDecoder.Factory })
        // Each tracked record is a map whose "data" entry is itself a map; a start shows up as
        // data.event == "start".
        await("START reaches the backend") { BackendServer.trackedEvents("event").any { (it["data"] as Map<*, *>)["event"] == "start" } }
        // getSettings suspends, so it runs blocking inside the poll; the condition holds only once
        // both the install id and the Android link have been written.
        await("install id and settings") { runBlocking { container.appSettingsRepository.getSettings() }.let { it.installId.isNotBlank() && it.androidLink.isNotBlank() } }
    }

    @Test
    fun installIdIsAssignedOnceAndKeptAcrossRestarts() {
        await("install id") { container.appSettingsRepository.current().installId.isNotBlank() }
        val id = container.appSettingsRepository.current().installId
        // A second Application over the same base context stands for a process restart; it must
        // read the stored id, not assign a new one.
        val restarted = BrabetorApplication()
        // attachBaseContext is protected, hence the reflective call; without a base context the
        // new instance's Context methods have nothing to delegate to.
        ReflectionHelpers.callInstanceMethod<Unit>(restarted, "attachBaseContext",
            ReflectionHelpers.ClassParameter.from(Context::class.java, app.baseContext))
        restarted.onCreate()
        // A fixed wall-clock pause, with no looper idling, for the restarted start-up to run
        // before its settings are read.
        Thread.sleep(300)
        assertEquals(id, restarted.container.appSettingsRepository.current().installId)
        // A repository built straight over the Application reads only what is stored, so an equal
        // id here means it was persisted.
        assertEquals(id, AppSettingsRepository(app).current().installId)
    }

    @Test
    fun settingsRefreshFromBackend() {
        await("settings from backend") { container.appSettingsRepository.current().androidLink.isNotBlank() }
        val s = container.appSettingsRepository.current()
        assertEquals("5.4.0", s.latestVersion)
        assertTrue(s.androidLink.startsWith("http"))
    }

    @Test
    fun refreshWithoutBackendKeepsSettings() = runBlocking {
        // An API whose base URL is not the backend replacement, so its calls reach no server.
        val dead = backendApi("http://127.0.0.1:9/", backendHttpClient { null }, container.gson)
        // The lambda is the fetch refresh uses; it calls the unreachable API, so refresh sees a
        // failure.
        val repo = AppSettingsRepository(app) { dead.getAppSettings(); null }
        repo.update { copy(installId = "kept") }
        // A failed refresh reports false and leaves the value written just before.
        assertFalse(repo.refresh())
        assertEquals("kept", repo.getSettings().installId)
    }

    @Test
    fun storedSettingsOfAnOlderVersionKeepNewDefaults() {
        // Start-up writes are awaited first so none of them lands after the planted JSON and
        // replaces it.
        await("start-up writes done") { container.appSettingsRepository.current().let { it.installId.isNotBlank() && it.androidLink.isNotBlank() } }
        // commit writes synchronously, so the repository built below reads the planted value at
        // once.
        app.getSharedPreferences("settings_app", Context.MODE_PRIVATE).edit()
            .putString("app", """{"installId":"old","isReceivePushNotifications":false,"lastPromptShownAt":"2024-01-02T03:04:05Z"}""").commit()
        val s = AppSettingsRepository(app).current()
        assertEquals("old", s.installId)
        // The JSON holds the flag under isReceivePushNotifications; it is read back through
        // pushNotificationsEnabled.
        assertFalse(s.pushNotificationsEnabled)
        assertEquals(java.time.Instant.parse("2024-01-02T03:04:05Z"), s.lastPromptShownAt)
        // showStoryTutorial is absent from the stored JSON, so true here is the settings class's
        // default.
        assertTrue(s.showStoryTutorial)
    }

    @Test
    fun pushFlagChangedUnderEitherNameChangesBoth() = runBlocking {
        // Both names address one flag: a copy changing either must show through the other.
        val repo = container.appSettingsRepository
        repo.update { it.copy(notificationsEnabled = false) }
        assertFalse(repo.getSettings().isReceivePushNotifications)
        repo.update { it.copy(isReceivePushNotifications = true) }
        assertTrue(repo.getSettings().notificationsEnabled)
    }

    @Test
    fun trackedPageViewReachesBackend() = runBlocking {
        // Cleared so that single() sees only the page view sent below, not start-up events.
        BackendServer.clearTrackedEvents()
        container.trackPageViewUseCase(PageType.STORE_LOCATIONS, objectId = 7)
        val event = BackendServer.trackedEvents("page-view").single()["data"] as Map<*, *>
        assertEquals("store_locations", event["page"])
        // Numbers decoded into a plain map may come back as doubles, so 7 can read "7.0"; dropping
        // the suffix compares "7" either way.
        assertEquals("7", event["object_id"].toString().removeSuffix(".0"))
    }

    @Test
    fun goingOfflineAndBackIsSeenByConnectionFlows() {
        val cm = container.connectionManager
        val seen = mutableListOf<String>()
        // Unconfined collectors run on the thread that emits, so each entry is appended while
        // setNetwork delivers the change, before the next assertion.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        cm.connectionLost().onEach { seen += "lost" }.launchIn(scope)
        cm.connectionRestored().onEach { seen += "restored" }.launchIn(scope)
        cm.connectionChanges().onEach { seen += "online=$it" }.launchIn(scope)
        assertTrue(cm.isOnline())
        setNetwork(false)
        assertTrue(cm.isOffline())
        setNetwork(true)
        assertTrue(cm.isConnected())
        // Per change, the lost or restored entry comes before the connectionChanges one, and no
        // flow emits on subscribing.
        assertEquals(listOf("lost", "online=false", "restored", "online=true"), seen)
        scope.cancel()
    }

    @Test
    fun translationsLoadAndResolveTexts() = runBlocking {
        assertTrue(container.getTranslationsUseCase())
        assertEquals("Log in", UiText.Resource(StringKey.LOGIN).asString())
        assertTrue(container.getTranslationsUseCase())
        assertNotEquals("", UiText.Translated(unnamed.TranslationKey.LINK_TO_FLYER, "abc").asString())
    }

    @Test
    fun sessionTokenIsSentWhenSignedIn() = runBlocking {
        assertEquals(401, container.api.getUserProfile().code())
        val session = container.api.login("demo@example.com", "demo1234").body()!!
        // Only the stored settings change; the same api object then authenticates, so the token is
        // read per request.
        container.userSettingsRepository.updateSettings { copy(token = session.token) }
        assertEquals("demo@example.com", container.api.getUserProfile().body()!!.email)
    }

    @Test
    fun pushTokenIsStoredAndRegistered() = runBlocking {
        // No await follows, so storeToken must finish storing and registering before it returns.
        container.firebaseMessagingHelper.storeToken("device-token-1")
        assertEquals("device-token-1", container.userSettingsRepository.getSettings().pushTokenSent)
        assertTrue(BackendServer.trackedEvents("push-token").isNotEmpty())
    }

    /**
     * The condition is checked before each idle, so one that already holds returns at once; the
     * sleep lets background threads progress.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
