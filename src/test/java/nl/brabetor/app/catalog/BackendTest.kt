package nl.brabetor.app.catalog

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import java.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import nl.brabetor.app.BackendAppTest
import org.junit.After
import org.robolectric.Shadows.shadowOf

/** The real Application and its container against the backend replacement, started once per test class. */
abstract class BackendTest : BackendAppTest() {
    private val store = ViewModelStore()
    private var created = 0

    /** A new ViewModel from the app's container; it is cleared after the test (its coroutines end with it). */
    protected inline fun <reified VM : ViewModel> vm(): VM = create(VM::class.java)

    protected fun <VM : ViewModel> create(type: Class<VM>): VM = ViewModelProvider(store, object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = container.createViewModel(modelClass, SavedStateHandle()) as T
    })["vm${created++}", type]

    /**
     * The list models are Compose state written outside a composition; with no UI in the test nobody sends their
     * apply notifications, and a later UI test would wait on them for ever.
     */
    @After
    fun clearViewModels() {
        store.clear()
        Snapshot.sendApplyNotifications()
    }

    /** Runs the main looper (and its clock: debounces pass) until [condition] holds. */
    protected fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out: $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Lets queued work finish: the looper runs for [ms] of its clock. */
    protected fun settle(ms: Long = 1500) = repeat((ms / 50).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }

    /** Everything [flow] emits from now on, collected in the ViewModel's scope. */
    protected fun <T> ViewModel.collect(flow: Flow<T>): List<T> = mutableListOf<T>().also { out ->
        viewModelScope.launch { flow.collect { out += it } }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
