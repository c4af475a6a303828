package nl.brabetor.app.start

import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import nl.brabetor.app.BackendAppTest
import nl.brabetor.app.core.presentation.MainActivity
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** The real Application and its container against the backend replacement on a free loopback port. */
abstract class StartTestBase : BackendAppTest() {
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

    /** The system Back button. */
    protected fun pressBack(scenario: ActivityScenario<MainActivity>) = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
}
