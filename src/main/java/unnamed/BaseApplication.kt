package unnamed

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import nl.brabetor.app.core.di.AppContainer
import timber.log.Timber

/**
 * The part of Hilt's generated application base: creates the one [AppContainer] and fills the
 * application's injected fields before the subclass's onCreate goes on.
 */
open class BaseApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
        container = AppContainer(this)
        current = this
        container.inject(this)
    }

    companion object {
        @Volatile
        private var current: BaseApplication? = null

        /** The running application's container (set in onCreate). */
        val container: AppContainer get() = checkNotNull(current) { "Application not created" }.container
        val instance: BaseApplication get() = checkNotNull(current) { "Application not created" }
    }
}

/** The process-wide coroutine scope (work that outlives any screen). */
object AppScope {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    fun scope(): CoroutineScope = scope
}
