package nl.brabetor.app.core.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphNavigator
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.NavHost
import androidx.navigation.createGraph
import com.ramcosta.composedestinations.generated.navgraphs.BottomGraph
import com.ramcosta.composedestinations.generated.navgraphs.RegisterGraph
import nl.brabetor.app.core.di.AppContainer
import unnamed.BackNavigation
import unnamed.LoadingDestination
import unnamed.NavDestination
import unnamed.NavGraph
import unnamed.NavRoute
import unnamed.NavigationEvent
import unnamed.allDestinations
import androidx.navigation.NavGraph as AndroidNavGraph

/** The four bottom tabs, each a nested graph of BottomGraph. */
val bottomTabs: List<NavGraph> get() = BottomGraph.INSTANCE.nestedNavGraphs

/**
 * The app's navigation host: every area module registers its screens, destinations without one get
 * the plain screen, then the first-commit graphs (BottomGraph with the four tabs, RegisterGraph)
 * gather their destinations. Starts at the splash screen when a module registers one, else at the tabs.
 */
@Composable
fun AppNavHost(navController: NavHostController, container: AppContainer, modifier: Modifier = Modifier) {
    val graph = remember(navController) { buildAppGraph(navController, container) }
    val transitions = BottomGraph.INSTANCE.defaultTransitions
    NavHost(
        navController, graph, modifier,
        enterTransition = { transitions.enter }, exitTransition = { transitions.exit },
        popEnterTransition = { transitions.enter }, popExitTransition = { transitions.exit },
    )
}

fun buildAppGraph(navController: NavHostController, container: AppContainer): AndroidNavGraph {
    val root = navController.createGraph(startDestination = BottomGraph.INSTANCE.route, route = "root") {
        container.main.registerDestinations(this, navController)
        container.start.registerDestinations(this, navController)
        container.catalog.registerDestinations(this, navController)
        container.browse.registerDestinations(this, navController)
    }
    val hasSplash = root.findNode(LoadingDestination.route) != null
    val composeNavigator = navController.navigatorProvider.getNavigator(ComposeNavigator::class.java)
    for (destination in allDestinations) {
        if (root.findNode(destination.route)?.route == destination.route) continue
        val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { PlainScreen(destination, it) }
        root.addDestination(ComposeNavigator.Destination(composeNavigator, content).apply {
            route = destination.route
            destination.arguments.forEach { addArgument(it.name, it.argument) }
        })
    }
    root.addDestination(nest(root, BottomGraph.INSTANCE, navController))
    root.addDestination(nest(root, RegisterGraph.INSTANCE, navController))
    if (hasSplash) root.setStartDestination(LoadingDestination.route)
    return root
}

private fun nest(root: AndroidNavGraph, spec: NavGraph, navController: NavHostController): AndroidNavGraph =
    AndroidNavGraph(navController.navigatorProvider.getNavigator(NavGraphNavigator::class.java)).apply {
        route = spec.route
        spec.arguments.forEach { addArgument(it.name, it.argument) }
        for (destination in spec.destinations) {
            val node = root.findNode(destination.route) ?: continue
            root.remove(node)
            addDestination(node)
        }
        spec.nestedNavGraphs.forEach { addDestination(nest(root, it, navController)) }
        setStartDestination(spec.startRoute.route)
    }

/** Carries out a navigation event; a bottom tab's start screen is switched to, keeping each tab's stack; any other route (the list tab's graph among them) opens on top. */
fun NavHostController.handle(event: NavigationEvent) {
    when (event) {
        is NavigationEvent.Navigate -> navigateTo(event.destination)
        BackNavigation -> popBackStack()
    }
}

fun NavHostController.navigateTo(destination: NavRoute) {
    val route = destination.route
    val tab = bottomTabs.find { it.startRoute.route == route }
    if (tab != null) switchTab(tab) else navigate(route)
}

/** Opens a bottom tab with its saved stack; a tab whose start screen is in the back stack goes back to it. */
fun NavHostController.switchTab(tab: NavGraph) {
    if (runCatching { getBackStackEntry(tab.startRoute.route) }.isSuccess) {
        popBackStack(tab.startRoute.route, inclusive = false)
        return
    }
    navigate(tab.route) {
        popUpTo(BottomGraph.INSTANCE.route) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** The screen of a destination no area has a screen for: its name and arguments as text. */
@Composable
fun PlainScreen(destination: NavDestination, entry: NavBackStackEntry) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text(destination.baseRoute)
        destination.arguments.forEach { Text("${it.name}: ${entry.arguments?.get(it.name) ?: ""}") }
    }
}


