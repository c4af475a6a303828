/*
 * Gives each test class one backend replacement and sets its URL as the system property
 * "brabetor.backend.url" before the first test, clearing it after the last. The Application and
 * container are read anew on each access, and setNetwork changes connectivity the way the system
 * would report it.
 */
package nl.brabetor.app

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import unnamed.BaseApplication

/** The real Application and its container against the backend replacement, started once per test class on a free loopback port. */
abstract class BackendAppTest {
    /**
     * A getter, because Robolectric creates a new Application for each test.
     */
    protected val app: BrabetorApplication get() = ApplicationProvider.getApplicationContext()
    protected val container get() = BaseApplication.container

    /** Switches the device's connection and sends the system's broadcast of it. */
    protected fun setNetwork(connected: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val info = ShadowNetworkInfo.newInstance(
            if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, connected,
        )
        // The info is Wi-Fi and available, connected only when asked.
        shadowOf(cm).setActiveNetworkInfo(info)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Idling delivers the broadcast to its receivers before returning.
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun events(kind: String): List<Map<*, *>> = BackendServer.trackedEvents(kind).map { it["data"] as Map<*, *> }

    companion object {
        lateinit var server: BackendServer

        @BeforeClass @JvmStatic
        fun startBackend() {
            // Port 0 lets the system choose a free port; baseUrl reports the one chosen.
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
