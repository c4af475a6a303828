package unnamed;

import android.os.Bundle;

import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavBackStackEntry;

import java.util.Collections;
import java.util.List;

/** A graph of destinations and nested graphs, entered at its start route. */
public interface NavGraph extends RouteSpec {
    List<NavDestination> getDestinations();

    default List<NavGraph> getNestedNavGraphs() {
        return Collections.emptyList();
    }

    RouteSpec getStartRoute();

    Object getDefaultTransitions();

    default Object requireGraphArgs(NavBackStackEntry backStackEntry) {
        return require(argsFrom(backStackEntry));
    }

    default Object requireGraphArgs(Bundle bundle) {
        return require(argsFrom(bundle));
    }

    default Object requireGraphArgs(SavedStateHandle savedStateHandle) {
        return require(argsFrom(savedStateHandle));
    }

    private Object require(Object args) {
        if (args == null) throw new IllegalStateException("Missing arguments of graph " + getRoute());
        return args;
    }
}
