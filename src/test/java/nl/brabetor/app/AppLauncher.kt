/*
 * Runs the app under Robolectric from one test method. launch reads the app container and
 * settings, starts the main activity, and reports what the first screen shows. settle gives the
 * main looper time to work. texts walks the view tree and hands Compose roots to semantics, which
 * walks their semantics nodes.
 */
package nl.brabetor.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.BaseApplication

/**
 * Plays the device for the README's start command (`-Dbrabetor.launch=true`): Android starts the
 * real Application, then the launcher activity; the first screen settles, its texts are printed and
 * a screenshot is saved to target/launch/screen.png. Skipped in the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        // assumeTrue marks the test as skipped, not failed, when the property is absent, and any
        // value of the property runs it.
        assumeTrue(System.getProperty("brabetor.launch") != null)
        val app = ApplicationProvider.getApplicationContext<BrabetorApplication>()
        val container = BaseApplication.container
        println("Application ${app.javaClass.name} started; backend ${container.baseUrl}")
        // Startup work gets about three seconds of main-looper time before the settings are read.
        settle(3000)
        val settings = runBlocking { container.appSettingsRepository.getSettings() }
        println("install id ${settings.installId}; region '${settings.region.code}'; online ${container.connectionManager.isOnline()}")
        @Suppress("UNCHECKED_CAST")
        val main = runCatching { Class.forName("nl.brabetor.app.core.presentation.MainActivity") as Class<Activity> }.getOrNull()
            ?: return println("No MainActivity in the build yet: the Application alone was started.")
        // setup drives the activity through create, start, post-create, resume and visible before
        // the screen settles.
        val activity = Robolectric.buildActivity(main).setup().get()
        settle(5000)
        val root = activity.window.decorView
        println("Texts on screen:")
        texts(root).distinct().forEach { println("  $it") }
        val file = File("target/launch/screen.png").apply { parentFile.mkdirs() }
        runCatching {
            // coerceAtLeast(1) stops a view that was never laid out (0 by 0) from making
            // createBitmap throw. Any failure in this block is only printed.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot ${file.absolutePath}")
        }.onFailure { println("No screenshot: $it") }
    }

    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // Each round moves the paused main looper's clock 50 ms and sleeps 50 ms of real time so
        // other threads can post back, so settle(3000) makes about 60 rounds.
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(50) }
    }

    /**
     * The ViewRootForTest case must stay before ViewGroup, because a Compose root view is also a
     * ViewGroup and would otherwise be walked as plain children. Views of any other kind add
     * nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is ViewRootForTest -> semantics(view.semanticsOwner.unmergedRootSemanticsNode)
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Walks the unmerged tree depth-first. Each node gives its Text entries, then its editable
     * text if any, then its children's texts. The same text can appear more than once, so launch
     * calls distinct.
     */
    private fun semantics(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
            node.children.flatMap { semantics(it) }
}
