/*
 * Hosts the app's Compose UI and connects it to MainViewModel. On creation it passes launch intent
 * extras to the view model, asks it to initialize ads and hands it the update-flow launcher; while
 * the activity is at least started it collects URLs to open in a browser and notification
 * permission requests. The composition shows or hides system bars based on accessibility state,
 * derives a window size from the window size class and publishes it through WindowSizeHolder and a
 * composition local with a fixed system theme mode. Permission and update results flow back to the
 * view model.
 */
package nl.brabetor.app.core.presentation

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import javax.inject.Inject
import kotlinx.coroutines.launch
import nl.brabetor.app.core.error.ErrorReporter
import nl.brabetor.app.core.presentation.viewmodel.MainViewModel
import timber.log.Timber
import unnamed.AccessibilityStateProvider
import unnamed.AppTheme
import unnamed.LocalThemeMode
import unnamed.LocalWindowSize
import unnamed.MainEffects
import unnamed.MainScreen
import unnamed.NotificationPermissionHelper
import unnamed.ThemeMode
import unnamed.WindowSize
import unnamed.WindowSizeHolder
import unnamed.adjustToWindowSize
import unnamed.applySystemBarAppearance

class MainActivity : BaseMainActivity() {

    private val viewModel: MainViewModel by viewModels()
    @Inject
    lateinit var notificationPermissionHelper: NotificationPermissionHelper

    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * starts; the callback ignores isGranted and re-syncs notification settings whether or not the
     * permission was granted.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.RequestPermission()) { isGranted ->
            viewModel.syncNotificationSettings(this)
        }

    /**
     * Handed to the view model in onCreate so it can start the update flow; the result comes back
     * through onUpdateResult.
     */
    private val activityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            viewModel.onUpdateResult(result)
        }

    @OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate; the condition always returns false, so the splash is
        // dismissed as soon as the first frame is ready.
        installSplashScreen().setKeepOnScreenCondition { false }
        super.onCreate(savedInstanceState)

        handleIntent(intent)
        viewModel.initializeAds(this)
        viewModel.setUpdateLauncher(activityResultLauncher)

        lifecycleScope.launch {
            // Both collectors are cancelled when the activity falls below STARTED and relaunched
            // on restart, so browser opens and permission dialogs only occur while it is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { collectBrowserLinks() }
                launch { requestNotificationPermission() }
            }
        }

        window.decorView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS)

        // Content is drawn edge-to-edge behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContent {
            val accessibilityState by AccessibilityStateProvider.observeAccessibilityState()
                .collectAsStateWithLifecycle()
            val settings = ThemeMode.SYSTEM
            val isLoading by viewModel.getLoadingFlow().collectAsStateWithLifecycle()

            val systemUiController = WindowCompat.getInsetsController(window, window.decorView)
            val systemBarTypes = WindowInsetsCompat.Type.systemBars()
            // With a screen reader active the bars stay visible; otherwise they are hidden and can
            // only be revealed transiently by swiping.
            if (accessibilityState.isScreenReaderActive) {
                systemUiController.show(systemBarTypes)
            } else {
                systemUiController.hide(systemBarTypes)
            }
            systemUiController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

            applySystemBarAppearance(
                activity = this@MainActivity,
                isLightSystemBars = accessibilityState.isLightSystemBars,
                isTransparentSystemBars = accessibilityState.isTransparentSystemBars,
            )

            // Recomputed on recomposition, so resizes and rotations produce a fresh WindowSize.
            val windowSizeClass = calculateWindowSizeClass(this@MainActivity)
            val windowSize = WindowSize(windowSizeClass.widthSizeClass, windowSizeClass.heightSizeClass)
            adjustToWindowSize(this@MainActivity, windowSize)
            // Also stored outside composition so non-Compose code can read the current size.
            WindowSizeHolder.update(windowSize)

            CompositionLocalProvider(
                LocalWindowSize provides windowSize,
                LocalThemeMode provides settings,
            ) {
                MainEffects(viewModel = viewModel)
                AppTheme {
                    MainScreen(isLoading)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Marked as not the initial launch so the view model can tell intents delivered to a
        // running activity apart.
        handleIntent(intent, isInitialLaunch = false)
    }

    private fun handleIntent(
        intent: Intent,
        isInitialLaunch: Boolean = true,
    ) {
        // Intents without extras are ignored.
        intent.extras?.let { bundle ->
            viewModel.handleNotificationExtras(bundle, isInitialLaunch)
        }
    }

    private fun openBrowser(url: String) {
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).run {
            try {
                startActivity(this)
            } catch (e: Exception) {
                Timber.d(e, "Failed to open browser")
                ErrorReporter.report(e)
            }
        }
    }

    private suspend fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older versions
        // nothing is collected.
        if (Build.VERSION.SDK_INT < 33) return
        notificationPermissionHelper
            .permissionRequests
            .collect { notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }
    }

    private suspend fun collectBrowserLinks() {
        // Every emitted URL is opened in turn; this call never returns on its own.
        viewModel.getUrlFlow().collect { openBrowser(it) }
    }
}
