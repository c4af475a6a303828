/*
 * Opens WebActivity with a URL in its "url" extra, pointing at pages of the backend replacement.
 * It checks what the WebView shadow loads and what the back key does. It also checks that leaving
 * starts MainActivity in a new task, and that losing and regaining the connection recreates the
 * screen. Loading and network state are read through Robolectric shadows and the "network_state"
 * preference.
 */
package nl.brabetor.app.activity

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.KeyEvent
import android.webkit.WebView
import android.widget.TextView
import nl.brabetor.app.R
import nl.brabetor.app.core.presentation.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class WebActivityTest : LegacyTest() {
    /**
     * Getters, because the base URL is known only once the class's server has started.
     */
    private val first get() = server.baseUrl() + "promotions/1"
    private val second get() = server.baseUrl() + "content/terms"

    private fun open(url: String) = Robolectric.buildActivity(WebActivity::class.java, page(url)).setup()
    private fun page(url: String) = Intent(app, WebActivity::class.java).putExtra("url", url)
    private fun WebActivity.web() = requireViewById<WebView>(R.id.webview)
    /**
     * Only a key-down is dispatched.
     */
    private fun back(activity: WebActivity) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

    private fun assertMainActivityStarted() {
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun opensTheUrlAndANewIntentReplacesIt() {
        loadTexts()
        val screen = open(first)
        val web = shadowOf(screen.get().web())
        assertEquals(first, web.lastLoadedUrl)
        screen.newIntent(page(second))
        assertEquals(second, web.lastLoadedUrl)
        // An empty URL in a later intent leaves the loaded page unchanged.
        screen.newIntent(page(""))
        assertEquals(second, web.lastLoadedUrl)
        val label = screen.get().requireViewById<TextView>(R.id.openInBrowser)
        // The label comes from the texts loaded at the start of this test.
        assertEquals("Open in browser", label.text.toString())
        label.performClick()
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(second, browser.dataString)
    }

    @Test
    fun backWalksThePageHistoryThenClosingOpensMainActivity() {
        val activity = open(first).get()
        val view = activity.web()
        val web = shadowOf(view)
        // The history is filled by hand through the shadow.
        web.pushEntryToHistory(first)
        // true means the activity's client handled the link itself, by loading it into the same
        // view.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(view, second))
        assertEquals(second, web.lastLoadedUrl)
        web.pushEntryToHistory(second)
        back(activity)
        // The first back steps through the WebView's history instead of closing.
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        back(activity)
        assertTrue(activity.isFinishing)
        assertMainActivityStarted()
    }

    @Test
    fun anEmptyUrlClosesAtOnce() {
        val activity = open("").get()
        assertTrue(activity.isFinishing)
        assertMainActivityStarted()
    }

    @Test
    fun theConnectionComingBackReloadsThePageOnce() {
        val screen = open(first)
        val before = screen.get()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        // refresh is called directly instead of sending the connectivity broadcast.
        container.connectionManager.refresh()
        await("offline noted") { pref("network_state") == "no_network" }
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        container.connectionManager.refresh()
        // The cleared preference and a new activity instance together mark the reload after
        // reconnecting.
        await("reloaded") { pref("network_state") == "" && screen.get() !== before }
    }
}
