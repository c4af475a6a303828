/*
 * Base class that gives tests the app's AppContainer, wired to one BackendServer per test class.
 * The server starts on a free port before any test, with its URL put in a system property. Each
 * test resets the server and takes the application's container, or builds a new one. The helpers
 * wait while running the main looper, switch the shadowed network, run suspending work off the
 * main thread and read the data of tracked events.
 */
package nl.brabetor.app.feature.browse

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import nl.brabetor.app.core.di.AppContainer
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo
import unnamed.BaseApplication

/** The app's own container against the backend replacement on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
abstract class BrowseTest {
    lateinit var container: AppContainer
    val browse get() = container.browse
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun newContainer() {
        server.reset()
        // Falls back to a new AppContainer because @Config installs a plain Application, which is
        // not a BaseApplication.
        container = (app as? BaseApplication)?.container ?: AppContainer(app)
    }

    /** The next test's app starts (and syncs with the backend) before its @Before runs. */
    @After
    fun resetServer() = server.reset()

    /**
     * Creates the view model through the container with an empty SavedStateHandle; the reified T
     * supplies the class.
     */
    inline fun <reified T : ViewModel> vm(): T = container.createViewModel(T::class.java, SavedStateHandle()) as T

    /** Runs the main looper (and its clock) until [done] holds. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // Each round sleeps 5 ms of real time and then advances the paused main looper by 10 ms,
        // so both background threads and main-thread posts and delays make progress.
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    fun online(on: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(
            if (on) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null,
        )
        container.connectionManager.refresh()
    }

    /** Runs suspending work on another thread while the main looper keeps running. */
    fun <T> io(block: suspend () -> T): T {
        var result: Result<T>? = null
        // runCatching keeps the block's exception, so getOrThrow can rethrow it on the test
        // thread. The block runs on its own thread because waitUntil must keep the main looper
        // going in the meantime.
        thread { result = runCatching { runBlocking { block() } } }
        waitUntil("background work") { result != null }
        return result!!.getOrThrow()
    }

    fun follow(vararg storeIds: Int) = io { browse.favoriteRepository.putStores(storeIds) }

    /**
     * Tracked events keep their payload under "data", and the cast expects it to be a string-keyed
     * map.
     */
    fun events(kind: String): List<Map<String, Any?>> = BackendServer.trackedEvents(kind).map {
        @Suppress("UNCHECKED_CAST")
        it["data"] as Map<String, Any?>
    }

    companion object {
        lateinit var server: BackendServer

        @BeforeClass @JvmStatic
        fun startServer() {
            // Port 0 lets the system pick a free port, and the URL property is set before any
            // container is built.
            server = BackendServer.start(0)
            System.setProperty("brabetor.backend.url", server.baseUrl())
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }
}
