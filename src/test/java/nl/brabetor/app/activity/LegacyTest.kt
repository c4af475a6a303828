/*
 * Adds helpers for tests of the older Java screens: loading the texts, reading stored string
 * preferences, and an await that runs the main looper every 20 ms until a condition holds or ten
 * seconds pass.
 */
package nl.brabetor.app.activity

import android.os.Looper
import kotlinx.coroutines.runBlocking
import nl.brabetor.app.BackendAppTest
import nl.brabetor.app.helper.SharedPreferencesHelper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The older Java part against the backend replacement, inside the real Application. */
abstract class LegacyTest : BackendAppTest() {
    /**
     * Asserts the load succeeded; screens showing texts need them loaded first.
     */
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
}
