package unnamed;

import androidx.navigation.NavBackStackEntry;

import kotlin.Unit;

/** A graph without arguments. */
public interface NavGraphSpec extends NavGraph {
    default NavRoute invoke() {
        return RouteFactory.create(getRoute());
    }

    default NavRoute invoke(Unit navArgs) {
        return invoke();
    }

    @Override
    default Unit argsFrom(NavBackStackEntry backStackEntry) {
        return Unit.INSTANCE;
    }
}
