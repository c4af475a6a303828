/*
 * Hosts AppNavHost in a compose rule with the app's container, and checks that routes built from
 * destinations and argument classes open their screens and hand back the same arguments. host sets
 * the content and captures the NavHostController. go navigates on the UI thread and then waits for
 * idle, so later checks see the new back-stack entry.
 */
package nl.brabetor.app.core.presentation.navigation

import androidx.lifecycle.SavedStateHandle
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.ramcosta.composedestinations.generated.navgraphs.RegisterGraph
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.BaseApplication
import unnamed.FavoritesArgs
import unnamed.MyListDestination
import unnamed.NavRoute
import unnamed.RegisterArgs
import unnamed.RegisterDestination
import unnamed.StoreDetailDestination
import unnamed.TopicArgs
import unnamed.TopicDestination
import unnamed.allDestinations

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Assigned inside setContent, so host must run before go or any other use of nav.
     */
    private lateinit var nav: NavHostController

    private fun host() = rule.setContent {
        nav = rememberNavController()
        AppNavHost(nav, BaseApplication.container)
    }

    private fun go(route: NavRoute) {
        rule.runOnIdle { nav.navigateTo(route) }
        // Waiting after navigating lets the destination compose before its text is looked up.
        rule.waitForIdle()
    }

    @Test
    fun destinationOpensItsScreenWithItsArguments() {
        host()
        go(TopicDestination.create(TopicArgs(7, "Kaas & co")))
        rule.onNodeWithText("Kaas & co").assertExists()
        // The arguments are read back through a SavedStateHandle built from the entry's Bundle;
        // "Kaas & co" has an ampersand and spaces that must come through the route unchanged.
        assertEquals(TopicArgs(7, "Kaas & co"), TopicDestination.argsFrom(SavedStateHandle.createHandle(null, nav.currentBackStackEntry!!.arguments)))
        go(StoreDetailDestination.create(FavoritesArgs(storeIds = listOf(3, 4))))
        // Read from the Bundle directly this time; the store ids must come back in the same order.
        assertEquals(FavoritesArgs(listOf(3, 4)), StoreDetailDestination.argsFrom(nav.currentBackStackEntry!!.arguments))
    }

    @Test
    fun registerGraphPassesItsArgumentsToItsStartScreen() {
        host()
        go(RegisterGraph.INSTANCE.invoke(RegisterArgs(storeIds = listOf(1, 2), isLoginOnly = true)))
        assertEquals(RegisterDestination.route, nav.currentDestination?.route)
        // Arguments given to the graph reach its start screen, and the list that was not passed
        // comes back empty.
        assertEquals(RegisterArgs(listOf(1, 2), emptyList(), true), RegisterGraph.INSTANCE.argsFrom(nav.currentBackStackEntry!!))
    }

    @Test
    fun everyDestinationOpensAndTabsSwitch() {
        host()
        for (destination in allDestinations) {
            // Each destination is opened by its baseRoute and must then be current under its own
            // route.
            rule.runOnIdle { nav.navigate(destination.baseRoute) }
            assertEquals(destination.route, rule.runOnIdle { nav.currentDestination?.route })
        }
        go(MyListDestination)
        // MyListDestination's route is "shopping_list_screen", the same one the main window test
        // expects for the Shopping list tab.
        assertEquals("shopping_list_screen", nav.currentDestination?.route)
    }
}
