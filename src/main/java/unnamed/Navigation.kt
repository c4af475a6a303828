package unnamed

import android.net.Uri
import android.os.Bundle
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavType
import androidx.navigation.navArgument
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow

/** Where to navigate: a concrete route. */
interface Destination : NavRoute {
    fun route(): String = getRoute()

    /** The More screen's entries. */
    companion object {
        val PROFILE: Destination get() = ProfileDestination
        val HEADER_LOGIN: Destination get() = WelcomeDestination.direction(RegisterArgs())
        val LOGIN: Destination get() = LoginDestination.direction(RegisterArgs(isLoginOnly = true))
        val STORES: Destination get() = StoresDestination
        val NEWEST_FLYERS: Destination get() = FlyersDestination
        val TRENDING_OFFERS: Destination get() = OffersDestination
        val ALL_CATEGORIES: Destination get() = AllCategoriesDestination
        val PROMOTED_CATEGORY: Destination get() = PromotedCategoryDestination
        val SETTINGS: Destination get() = SettingsDestination
        val TERMS_AND_CONDITIONS: Destination get() = TermsAndConditionsDestination
        val PRIVACY: Destination get() = PrivacyPolicyDestination
    }
}

typealias NavDirection = Destination
typealias NavigationDirection = Destination

class Direction(private val route: String) : Destination {
    override fun getRoute(): String = route
    override fun equals(other: Any?) = other is NavRoute && other.route == route
    override fun hashCode() = route.hashCode()
    override fun toString() = route
}

sealed interface NavigationEvent {
    data class Navigate(val destination: NavRoute) : NavigationEvent
}

data object BackNavigation : NavigationEvent

/** One route argument; every argument is optional in the route (query form) and falls back to its default. */
class Param(val name: String, private val type: NavType<*>, private val default: Any?) {
    val named: NamedNavArgument
        get() = navArgument(name) {
            type = this@Param.type
            nullable = default == null
            defaultValue = default
        }
}

fun intParam(name: String, default: Int = -1) = Param(name, NavType.IntType, default)
fun boolParam(name: String, default: Boolean = false) = Param(name, NavType.BoolType, default)
fun stringParam(name: String) = Param(name, NavType.StringType, null)

/** Reads arguments back from a Bundle or SavedStateHandle. */
class ArgReader(private val get: (String) -> Any?) {
    fun int(name: String, default: Int = -1): Int = (get(name) as? Number)?.toInt() ?: get(name)?.toString()?.toIntOrNull() ?: default
    fun bool(name: String): Boolean = get(name) as? Boolean ?: (get(name)?.toString() == "true")
    fun string(name: String): String? = get(name)?.toString()
    fun ints(name: String): List<Int> = string(name)?.split(',')?.mapNotNull { it.trim().toIntOrNull() }.orEmpty()
}

/** A screen without arguments: it is its own concrete route. */
abstract class PlainDestination(private val route: String) : NavDestination, Destination {
    override fun getRoute(): String = route
    override fun invoke(navArgs: Any?): NavRoute = this
    operator fun invoke(): Destination = this
    override fun toString() = route
}

/** A screen with arguments of type [A]: pattern "base?a={a}&b={b}", concrete "base?a=1&b=x". */
abstract class ArgsDestination<A>(private val base: String, private vararg val params: Param) : NavDestination {
    override fun getBaseRoute(): String = base
    override fun getRoute(): String = base + params.joinToString("&", "?") { "${it.name}={${it.name}}" }
    override fun getArguments(): List<NamedNavArgument> = params.map { it.named }

    /** The argument values in the order of the params; null leaves one at its default. */
    protected abstract fun values(args: A): List<Any?>
    protected abstract fun read(reader: ArgReader): A

    fun direction(args: A): Destination {
        val query = params.zip(values(args)).filter { it.second != null }
            .joinToString("&") { (p, v) -> p.name + "=" + Uri.encode(if (v is Collection<*>) v.joinToString(",") else v.toString()) }
        return Direction(if (query.isEmpty()) base else "$base?$query")
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(navArgs: Any?): NavRoute = direction(navArgs as A)
    override fun argsFrom(bundle: Bundle?): A = read(ArgReader { bundle?.get(it) })
    override fun argsFrom(savedStateHandle: SavedStateHandle): A = read(ArgReader { savedStateHandle.get<Any?>(it) })
    override fun toString() = base
}

class NavGraphTransitions(val enter: EnterTransition, val exit: ExitTransition)

object DefaultNavTransitions {
    @JvmField
    val BOTTOM = NavGraphTransitions(fadeIn(tween(150)), fadeOut(tween(150)))
}

/** Navigation requests from code that holds no NavController (ViewModels, MainEffects); the NavHost carries them out in order. */
object Navigator {
    private val channel = Channel<NavigationEvent>(Channel.BUFFERED)
    val events: Flow<NavigationEvent> = channel.receiveAsFlow()
    private val _currentScreen = MutableStateFlow<Any?>(null)
    val currentScreen: StateFlow<Any?> = _currentScreen
    private val _currentRoute = MutableStateFlow<String?>(null)

    /** The route pattern of the screen on top of the host's back stack. */
    val currentRoute: StateFlow<String?> = _currentRoute

    fun send(event: NavigationEvent) { channel.trySend(event) }
    fun navigate(route: String) = navigate(Direction(route))
    fun navigate(destination: NavRoute) = send(NavigationEvent.Navigate(destination))
    fun back() = send(BackNavigation)

    fun onRouteChanged(route: String?) { _currentRoute.value = route }

    /** Records the screen the user has open. */
    fun openScreen(screen: Any) { _currentScreen.value = screen }
}
