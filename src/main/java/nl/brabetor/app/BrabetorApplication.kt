/*
 * Configures process-wide startup for the app and supplies the image loader configuration.
 * onCreate runs a fixed sequence: publish the instance, start Firebase, track a start event, fetch
 * remote config while blocking, then launch settings work and start messaging, startup checks and
 * sync. The injected lateinit fields must be set before onCreate reads them, or each read throws
 * UninitializedPropertyAccessException. Settings reads and refreshes run as coroutines in
 * AppScope, so onCreate returns before they finish.
 */
package nl.brabetor.app

import android.os.Build
import coil.ComponentRegistry
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import nl.brabetor.app.core.domain.util.AppMigrationHelper
import unnamed.AppScope
import unnamed.AppSettingsRepository
import unnamed.BaseApplication
import unnamed.ExecutionPolicy
import unnamed.FirebaseMessagingHelper
import unnamed.ImageLoaderConfig
import unnamed.ImageLoaderProvider
import unnamed.RemoteConfigFetcher
import unnamed.ServiceRegistry
import unnamed.StartupChecks
import unnamed.SyncManager
import unnamed.Tracker
import unnamed.TrackerEvent

class BrabetorApplication : BaseApplication(), ImageLoaderProvider {

    @Inject
    lateinit var syncManager: SyncManager

    @Inject
    lateinit var appMigrationHelper: AppMigrationHelper

    @Inject
    lateinit var appSettingsRepository: AppSettingsRepository

    @Inject
    lateinit var firebaseMessagingHelper:FirebaseMessagingHelper

    override fun createImageLoader(): ImageLoaderConfig {
        val config = ImageLoaderConfig.Builder(this)

        val factoryBuilder = ComponentRegistry.Builder()
        // Only one decoder factory is registered: ImageDecoderDecoder's from API 28 (P) up,
        // GifDecoder's below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            factoryBuilder.add(ImageDecoderDecoder.Factory())
        } else {
            factoryBuilder.add(GifDecoder.Factory())
        }
        // Each call builds a new registry and config, so callers get a separate configuration
        // every time.
        return config.setFactories(factoryBuilder.build()).build()
    }

    override fun onCreate() {
        super.onCreate()

        // Assigned first so that code running during the rest of startup can read the companion
        // instance; reading it earlier throws.
        instance = this

        initEmpty()
        initFirebase()

        Tracker.track(TrackerEvent.START, -1, ExecutionPolicy.WAIT.value)

        // Must come before the settings coroutines: runBlocking holds the main thread until
        // RemoteConfigFetcher.fetch returns, and a slow fetch delays the rest of onCreate.
        runStartupTask()
        observeSettings()
        // Both settings calls launch and return at once, and nothing here orders the two
        // coroutines against each other.
        refreshSettings()

        ServiceRegistry.register(this)
        firebaseMessagingHelper.initialize()
        StartupChecks.run()
        syncManager.start()
    }

    private fun initEmpty() {
    }

    private fun initFirebase() {
        FirebaseApp.initializeApp(this)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
    }

    private fun observeSettings() {
        // Settings are read a single time, not collected; a later change to installId is not seen
        // here.
        AppScope.scope().launch {
            val settings = appSettingsRepository.getSettings()

            // Assign an install id once, when none has been stored yet
            if (settings.installId.isBlank()) {
                appSettingsRepository.updateSettings { appSettings ->
                    appSettings.copy(installId = generateUuid())
                }
            }
        }
    }



    private fun generateUuid(): String {
        return UUID.randomUUID().toString()
    }


    private fun runStartupTask() {
        // runBlocking turns the suspending fetch into a blocking call, since onCreate cannot
        // suspend.
        runBlocking {
            RemoteConfigFetcher.fetch()
        }
    }

    private fun refreshSettings() {
        AppScope.scope().launch {
            appSettingsRepository.refresh()
        }
    }

    companion object {
        /**
         * Set only in onCreate; the private setter keeps every other class from reassigning it.
         */
        lateinit var instance: BrabetorApplication
            private set
    }
}
