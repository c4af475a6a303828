package unnamed;

import android.os.Bundle;

import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NamedNavArgument;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavDeepLink;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;

/** A route the host knows: its pattern (with {arg} placeholders), its arguments, and how to read them back. */
public interface RouteSpec {
    String getRoute();

    default String getBaseRoute() {
        return getRoute();
    }

    default List<NamedNavArgument> getArguments() {
        return Collections.emptyList();
    }

    default List<NavDeepLink> getDeepLinks() {
        return Collections.emptyList();
    }

    /** The concrete route for these arguments. */
    NavRoute invoke(Object navArgs);

    default Object argsFrom(NavBackStackEntry backStackEntry) {
        return argsFrom(backStackEntry.getArguments());
    }

    default Object argsFrom(Bundle bundle) {
        return Unit.INSTANCE;
    }

    default Object argsFrom(SavedStateHandle savedStateHandle) {
        return Unit.INSTANCE;
    }
}
