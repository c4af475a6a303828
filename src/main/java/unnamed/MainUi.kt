/*
 * Holds the main window's theme, window-size and system-bar state and draws its Compose shell.
 * Theme mode and window size reach the UI tree through composition locals, while WindowSizeHolder
 * and AccessibilityStateProvider expose window size and screen-reader and night-mode state as
 * StateFlows for code outside composition. MainScreen and MainEffects take the same
 * activity-scoped MainScreenViewModel. MainEffects turns MainViewModel's flows into Navigator and
 * SnackbarManager calls. MainScreen feeds Navigator events into its nav controller and
 * SnackbarManager messages into its snackbar host.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.view.accessibility.AccessibilityManager
import androidx.activity.ComponentActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.windowsizeclass.WindowHeightSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.ramcosta.composedestinations.generated.navgraphs.BottomGraph
import com.ramcosta.composedestinations.generated.navgraphs.FavoritesGraph
import com.ramcosta.composedestinations.generated.navgraphs.HomeGraph
import com.ramcosta.composedestinations.generated.navgraphs.MoreGraph
import com.ramcosta.composedestinations.generated.navgraphs.ShoppingListGraph
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import nl.brabetor.app.core.presentation.containerViewModelFactory
import nl.brabetor.app.core.presentation.navigation.AppNavHost
import nl.brabetor.app.core.presentation.navigation.handle
import nl.brabetor.app.core.presentation.navigation.switchTab
import nl.brabetor.app.core.presentation.viewmodel.MainScreenViewModel
import nl.brabetor.app.core.presentation.viewmodel.MainViewModel

/**
 * SYSTEM follows the device's dark setting through isSystemInDarkTheme in AppTheme, and LIGHT and
 * DARK override it.
 */
enum class ThemeMode { SYSTEM, LIGHT, DARK }

data class WindowSize(val width: WindowWidthSizeClass, val height: WindowHeightSizeClass)

/**
 * AppTheme reads this, and it yields SYSTEM when nothing provides a value above the reader.
 * Because it is a static local, a newly provided value recomposes everything below the provider,
 * not only the readers.
 */
val LocalThemeMode = staticCompositionLocalOf { ThemeMode.SYSTEM }
val LocalWindowSize = staticCompositionLocalOf { WindowSize(WindowWidthSizeClass.Compact, WindowHeightSizeClass.Medium) }

/** The current window size for code outside composition. */
object WindowSizeHolder {
    /**
     * Holds null until the first update call, so collectors must cope with having no size yet.
     */
    private val size = MutableStateFlow<WindowSize?>(null)
    val windowSize: StateFlow<WindowSize?> = size.asStateFlow()
    fun update(windowSize: WindowSize) { size.value = windowSize }
}

/** Phones (compact width) stay in portrait; larger windows rotate freely. */
fun adjustToWindowSize(activity: Activity, windowSize: WindowSize) {
    // Example: a Compact width gives SCREEN_ORIENTATION_PORTRAIT, and Medium or Expanded gives
    // UNSPECIFIED, which leaves the choice to the system.
    val orientation = if (windowSize.width == WindowWidthSizeClass.Compact) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    // The orientation is written only when it differs, so repeated calls with the same size do not
    // request it again.
    if (activity.requestedOrientation != orientation) activity.requestedOrientation = orientation
}

/**
 * Suppresses warnings for the statusBarColor and navigationBarColor setters, which newer platform
 * levels deprecate.
 */
@Suppress("DEPRECATION")
fun applySystemBarAppearance(activity: Activity, isLightSystemBars: Boolean, isTransparentSystemBars: Boolean) {
    val window = activity.window
    WindowCompat.getInsetsController(window, window.decorView).apply {
        // A light appearance means dark icons on a light bar, and one flag drives both the status
        // bar and the navigation bar.
        isAppearanceLightStatusBars = isLightSystemBars
        isAppearanceLightNavigationBars = isLightSystemBars
    }
    // Transparency wins over the light flag: light and transparent gives TRANSPARENT, light and
    // opaque gives WHITE, and dark and opaque gives BLACK.
    val color = if (isTransparentSystemBars) Color.TRANSPARENT else if (isLightSystemBars) Color.WHITE else Color.BLACK
    window.statusBarColor = color
    window.navigationBarColor = color
}

data class AccessibilityState(val isScreenReaderActive: Boolean = false, val isLightSystemBars: Boolean = true, val isTransparentSystemBars: Boolean = true)

/** Whether a screen reader (touch exploration) is on, and the system-bar look that follows from it and the night mode. */
object AccessibilityStateProvider {
    private var state: MutableStateFlow<AccessibilityState>? = null

    /**
     * Checking for null again inside the lock keeps two first callers from creating two flows and
     * registering two listeners. The listener re-reads the whole state whenever touch exploration
     * is switched on or off.
     */
    fun observeAccessibilityState(): StateFlow<AccessibilityState> = state ?: synchronized(this) {
        state ?: MutableStateFlow(read(BaseApplication.instance)).also { flow ->
            state = flow
            (BaseApplication.instance.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager)
                .addTouchExplorationStateChangeListener { flow.value = read(BaseApplication.instance) }
        }
    }

    private fun read(context: Context): AccessibilityState {
        val screenReader = (context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager).isTouchExplorationEnabled
        val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        // Example: a screen reader on in night mode gives isLightSystemBars false and
        // isTransparentSystemBars false, which applySystemBarAppearance turns into opaque black
        // bars with light icons.
        return AccessibilityState(screenReader, isLightSystemBars = !night, isTransparentSystemBars = !screenReader)
    }
}

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val dark = when (LocalThemeMode.current) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme(), content = content)
}

private class Tab(val graph: NavGraph, val label: String, val icon: ImageVector)

/**
 * The list order is the order of the bar items. Each tab's graph route is matched against the
 * current destination's ancestors to decide which tab is selected.
 */
private val tabs = listOf(
    Tab(HomeGraph.INSTANCE, "Home", Icons.Filled.Home),
    Tab(FavoritesGraph.INSTANCE, "Favourites", Icons.Filled.Favorite),
    Tab(ShoppingListGraph.INSTANCE, "Shopping list", Icons.Filled.ShoppingCart),
    Tab(MoreGraph.INSTANCE, "More", Icons.Filled.Menu),
)

/**
 * The main window: the navigation host, the bottom bar (Home / Favourites / Shopping list / More,
 * with the favourites and list badges), a loading indicator and the snackbar host.
 */
@Composable
fun MainScreen(isLoading: LoadingState) {
    /**
     * MainScreen must be hosted in a ComponentActivity, because any other context fails this cast.
     */
    val activity = LocalContext.current as ComponentActivity
    /**
     * The view model is scoped to the activity, so MainEffects, which asks for it the same way,
     * receives this same instance.
     */
    val screenViewModel: MainScreenViewModel = viewModel(activity, factory = containerViewModelFactory)
    val ui by screenViewModel.uiState.collectAsStateWithLifecycle()
    val navController = rememberNavController()
    val snackbarHostState = remember { SnackbarHostState() }
    LaunchedEffect(navController) {
        // Waits for the first back-stack entry, which exists once the nav host has set its graph,
        // before handling any navigation event.
        navController.currentBackStackEntryFlow.first()
        Navigator.events.collect { navController.handle(it) }
    }
    LaunchedEffect(snackbarHostState) {
        SnackbarManager.messages.collect { message ->
            launch {
                val result = snackbarHostState.showSnackbar(message.text, message.actionLabel, duration = SnackbarDuration.Short)
                // Only a tap on the action runs onAction, so a timeout or a dismissal leaves it
                // unrun.
                if (result == SnackbarResult.ActionPerformed) message.onAction?.invoke()
            }
        }
    }
    /**
     * Runs each time MainScreen enters composition: the update check comes first, then the review
     * request.
     */
    LaunchedEffect(Unit) {
        screenViewModel.checkForUpdates()
        screenViewModel.requestReview(activity)
    }
    val entry by navController.currentBackStackEntryAsState()
    /**
     * Lists the routes from the current destination up through its parent graphs, drops null
     * routes, and is empty before the first entry. Example: if those ancestors include
     * BottomGraph's and FavoritesGraph's routes, the bar is shown with Favourites selected.
     */
    val hierarchy = entry?.destination?.hierarchy.orEmpty().mapNotNull { it.route }.toList()
    /**
     * Reports the new route, or null when there is no entry, every time the current entry changes.
     */
    LaunchedEffect(entry) { Navigator.onRouteChanged(entry?.destination?.route) }
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        bottomBar = {
            if (BottomGraph.INSTANCE.route in hierarchy) NavigationBar {
                tabs.forEach { tab ->
                    val badge = when (tab.graph) { FavoritesGraph.INSTANCE -> ui.pageIndex; ShoppingListGraph.INSTANCE -> ui.itemCount; else -> 0 }
                    NavigationBarItem(
                        selected = tab.graph.route in hierarchy,
                        onClick = { navController.switchTab(tab.graph) },
                        icon = { BadgedBox(badge = { if (badge > 0) Badge { Text("$badge") } }) { Icon(tab.icon, contentDescription = null) } },
                        label = { Text(tab.label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            AppNavHost(navController, BaseApplication.container)
            // The loading text is drawn over the top center of the content rather than in its
            // place, so the nav host stays composed while loading.
            if (isLoading.isLoading) Text("Loading…", Modifier.align(Alignment.TopCenter))
        }
    }
}

/** Carries out MainViewModel's effects: navigation, the favourite-stores signal, the update state, the pending push link. */
@Composable
fun MainEffects(viewModel: MainViewModel) {
    val activity = LocalContext.current as ComponentActivity
    // This uses the same activity scope as MainScreen, so installUpdate here acts on the view
    // model that MainScreen uses.
    val screenViewModel: MainScreenViewModel = viewModel(activity, factory = containerViewModelFactory)
    LaunchedEffect(viewModel) {
        // Each collector runs in its own child coroutine. Collecting directly would suspend on the
        // first flow and never reach the others.
        launch { viewModel.getNavigationFlow().collect { Navigator.send(it) } }
        launch { viewModel.getFavoriteStoresFlow().collect { Navigator.navigate(FavoritesDestination) } }
        launch {
            viewModel.getAppUpdateFlow().collect { update ->
                when {
                    update.isDownloaded -> SnackbarManager.show(SnackbarMessage("An update is ready", "Install") { screenViewModel.installUpdate() })
                    update.isUpdateAvailable && !update.isDownloading ->
                        SnackbarManager.show(SnackbarMessage("An update is available", "Update") { screenViewModel.installUpdate() })
                }
            }
        }
        // Called after the three collectors are launched, in the effect's own coroutine.
        viewModel.consumePendingNotificationLink()
    }
}
