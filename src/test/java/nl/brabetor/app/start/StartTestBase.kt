package nl.brabetor.app.start

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import java.time.Duration
import nl.brabetor.app.BrabetorApplication
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import unnamed.BaseApplication

/** The real Application and its container against the backend replacement on a free loopback port. */
abstract class StartTestBase {
    protected val app: BrabetorApplication get() = ApplicationProvider.getApplicationContext()
    protected val container get() = BaseApplication.container

    @Before
    fun resetBackend() {
        server.reset()
    }

    @Suppress("UNCHECKED_CAST")
    protected fun <T : ViewModel> viewModel(type: Class<T>, handle: SavedStateHandle = SavedStateHandle()): T =
        container.createViewModel(type, handle) as T

    /** Runs the main looper (and its clock) until [condition] holds. */
    protected fun await(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out: $what" }
            tick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /** One more step of whatever else drives the screens (a compose test clock). */
    protected open fun tick() {}

    protected fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    protected fun setNetwork(connected: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val info = ShadowNetworkInfo.newInstance(
            if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, connected,
        )
        shadowOf(cm).setActiveNetworkInfo(info)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun events(kind: String) = BackendServer.trackedEvents(kind).map { it["data"] as Map<*, *> }

    companion object {
        lateinit var server: BackendServer

        @BeforeClass @JvmStatic
        fun startBackend() {
            server = BackendServer.start(0)
            System.setProperty("brabetor.backend.url", server.baseUrl())
        }

        @AfterClass @JvmStatic
        fun stopBackend() {
            server.stop()
            System.clearProperty("brabetor.backend.url")
        }
    }
}
