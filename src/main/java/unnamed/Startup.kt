package unnamed

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import coil.ComponentRegistry
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import nl.brabetor.app.core.analytics.Analytics
import nl.brabetor.app.core.data.network.BrabetorApi
import nl.brabetor.app.core.network.ConnectionManager
import kotlin.coroutines.resume

/** Coil's ImageLoaderFactory under the application's name for it. */
interface ImageLoaderProvider : ImageLoaderFactory {
    fun createImageLoader(): ImageLoaderConfig
    override fun newImageLoader(): ImageLoader = createImageLoader()
}

/** Coil's ImageLoader, built by its Builder with the given component (decoder factory) registry. */
class ImageLoaderConfig private constructor(loader: ImageLoader) : ImageLoader by loader {
    class Builder(context: Context) {
        private val builder = ImageLoader.Builder(context)
        fun setFactories(registry: ComponentRegistry) = apply { builder.components(registry) }
        fun build() = ImageLoaderConfig(builder.build())
    }
}

/** Awaits a Play Services task by its listener (never blocks the thread the listener runs on). */
suspend fun <T> com.google.android.gms.tasks.Task<T>.awaitResult(): Result<T> = suspendCancellableCoroutine { c ->
    addOnCompleteListener(Runnable::run) { t ->
        c.resume(if (t.isSuccessful) Result.success(t.result) else Result.failure(t.exception ?: IllegalStateException("Task failed")))
    }
}

/** Firebase Remote Config, with the app's defaults in force until (or unless) a fetch succeeds. */
object RemoteConfigFetcher {
    val defaults: Map<String, Any> = mapOf("splash_max_seconds" to 5L, "review_prompt_days" to 30L, "promotion_enabled" to true)

    /** Sets the defaults and fetches; gives up after [timeoutMs] (offline the fetch fails at once). */
    suspend fun fetch(timeoutMs: Long = 700): Boolean {
        val config = runCatching { FirebaseRemoteConfig.getInstance() }.getOrElse { Logger.error(it, "Remote config unavailable"); return false }
        withTimeoutOrNull(timeoutMs) { config.setDefaultsAsync(defaults).awaitResult() }
        val fetched = withTimeoutOrNull(timeoutMs) { config.fetchAndActivate().awaitResult() }
        fetched?.exceptionOrNull()?.let { Logger.log(it) }
        return fetched?.isSuccess == true
    }

    fun getLong(key: String): Long = runCatching { FirebaseRemoteConfig.getInstance().getLong(key) }.getOrElse { defaults[key] as? Long ?: 0L }
    fun getBoolean(key: String): Boolean = runCatching { FirebaseRemoteConfig.getInstance().getBoolean(key) }.getOrElse { defaults[key] as? Boolean ?: false }
}

/** Watches the activities: the one in front, and whether the app came back after leaving (a relaunch). */
object ServiceRegistry : Application.ActivityLifecycleCallbacks {
    private val registered = AtomicBoolean(false)
    private var started = 0
    private var everStarted = false
    private var front: WeakReference<Activity>? = null

    val currentActivity: Activity? get() = front?.get()

    fun register(app: Application) {
        if (registered.compareAndSet(false, true)) app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0 && everStarted) Analytics.relaunched = true
        everStarted = true
    }
    override fun onActivityResumed(activity: Activity) { front = WeakReference(activity) }
    override fun onActivityStopped(activity: Activity) { started = maxOf(0, started - 1) }
    override fun onActivityCreated(activity: Activity, state: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

/** Start-up checks and set-up: the notification channel pushes use. */
object StartupChecks {
    const val CHANNEL_ID = "general_notification_channel_id"

    fun run() {
        val app = BaseApplication.instance
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "General", NotificationManager.IMPORTANCE_DEFAULT))
            }
        }
    }
}

/** Runs the sync tasks (the shopping list and the like) at start when online and whenever the connection comes back. */
class SyncManager(private val connection: ConnectionManager, private val tasks: () -> List<suspend () -> Unit>) {
    private val started = AtomicBoolean(false)

    fun start() {
        if (!started.compareAndSet(false, true)) return
        AppScope.scope().launch {
            if (connection.isOnline()) sync()
            connection.connectionRestored().collect { sync() }
        }
    }

    suspend fun sync() = tasks().forEach { task -> runCatching { task() }.onFailure { Logger.error(it, "Sync failed") } }
}

/** Reads the device's push token, keeps it in the user settings and registers it with the backend. */
class FirebaseMessagingHelper(
    private val userSettings: UserSettingsRepository,
    private val connection: ConnectionManager,
    private val api: () -> BrabetorApi,
) {
    fun initialize() {
        AppScope.scope().launch {
            runCatching { FirebaseMessaging.getInstance().token }.mapCatching { withTimeoutOrNull(10_000) { it.awaitResult() }?.getOrThrow() }
                .onSuccess { token -> if (!token.isNullOrBlank()) storeToken(token) else registerToken() }
                .onFailure { Logger.log(it); registerToken() }
        }
    }

    suspend fun storeToken(token: String) {
        userSettings.updateSettings { copy(pushToken = token) }
        registerToken()
    }

    /** Sends the stored token when online and not yet sent; true when the backend has it. */
    suspend fun registerToken(): Boolean {
        val s = userSettings.getSettings()
        if (s.pushToken.isBlank()) return false
        if (s.pushToken == s.pushTokenSent) return true
        if (connection.isOffline()) return false
        val ok = runCatching { api().registerPushToken(s.pushToken).isSuccessful }.onFailure { Logger.log(it) }.getOrDefault(false)
        if (ok) userSettings.updateSettings { copy(pushTokenSent = s.pushToken) }
        return ok
    }
}
