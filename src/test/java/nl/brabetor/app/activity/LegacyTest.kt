package nl.brabetor.app.activity

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import kotlinx.coroutines.runBlocking
import nl.brabetor.app.BrabetorApplication
import nl.brabetor.app.helper.SharedPreferencesHelper
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import unnamed.BaseApplication

/** The older Java part against the backend replacement, inside the real Application. */
abstract class LegacyTest {
    val app: BrabetorApplication get() = ApplicationProvider.getApplicationContext()
    val container get() = BaseApplication.container

    fun loadTexts() = assertTrue(runBlocking { container.getTranslationsUseCase() })

    fun pref(key: String): String = SharedPreferencesHelper.getString(app, key)

    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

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
