/*
 * Defines the single shared instance of the registration graph with base route "register". It
 * holds RegisterDestination and RegisterSuccessDestination and starts at RegisterDestination.
 * Unlike the other graphs it takes RegisterArgs: its argument list is the start destination's, and
 * its route is the base route joined with the start destination's route. invoke builds a concrete
 * NavRoute by filling in the start destination's route with the given args. Bundle and
 * SavedStateHandle parsing is handed to the start destination, while the back-stack-entry and
 * requireGraphArgs forms use the NavGraph defaults and cast to RegisterArgs.
 */
package com.ramcosta.composedestinations.generated.navgraphs;

import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.lifecycle.SavedStateHandle;

import java.util.List;

import unnamed.Lists;
import androidx.navigation.NamedNavArgument;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavDeepLink;
import unnamed.NavDestination;
import unnamed.NavGraph;
import unnamed.NavGraphBase;
import unnamed.NavRoute;
import unnamed.NavTransitions;
import unnamed.RegisterArgs;
import unnamed.RegisterDestination;
import unnamed.RegisterSuccessDestination;
import unnamed.RouteFactory;
import unnamed.RouteUtils;

/**
 * Graph {RegisterGraph}
 */
@Keep
public final class RegisterGraph extends NavGraphBase implements NavGraph {
	private static final NavTransitions.Config defaultTransitions = null;

	/**
	 * Created before the static block assigns startRoute and route, so the private constructor
	 * must not call getStartRoute or getRoute.
	 */
	public static final RegisterGraph INSTANCE = new RegisterGraph();

	private static final NavDestination startRoute;

	private static final String baseRoute = "register";

	/**
	 * Not a constant: the static block computes it from the start destination.
	 */
	private static final String route;

	public static final int $stable = 8;

	public List<NamedNavArgument> getArguments() {
		// Graph arguments are exactly the start destination's, so they change only if
		// RegisterDestination's arguments change.
		return getStartRoute().getArguments();
	}

	public String getBaseRoute() {
		return baseRoute;
	}

	public List<NavDeepLink> getDeepLinks() {
		return NavGraph.super.getDeepLinks();
	}

	public List<NavDestination> getDestinations() {
		// RegisterDestination is also the start route; RegisterSuccessDestination is reachable
		// only as a destination of this graph.
		return Lists.listOf(
			new NavDestination[] {
				RegisterDestination.INSTANCE,
				RegisterSuccessDestination.INSTANCE
			}
		);
	}

	public List<NavGraph> getNestedNavGraphs() {
		return NavGraph.super.getNestedNavGraphs();
	}

	public String getRoute() {
		return route;
	}

	public String toString() {
		return "RegisterGraph";
	}

	private RegisterGraph() {
	}

	static {
		NavDestination registerRoute = RegisterDestination.INSTANCE;
		// Must come before the next line, which calls getStartRoute(); swapping the two would
		// throw NullPointerException during class initialization.
		startRoute = registerRoute;
		// The result is "register" followed by whatever RouteUtils.joinRoutes produces from the
		// start destination's route and base route. It is computed once and returned unchanged by
		// getRoute.
		route = INSTANCE.getBaseRoute() + RouteUtils.joinRoutes(INSTANCE.getStartRoute().getRoute(), INSTANCE.getStartRoute().getBaseRoute());
	}

	public RegisterArgs argsFrom(NavBackStackEntry backStackEntry) {
		// Narrows the NavGraph default's result; a value of another type throws
		// ClassCastException.
		return (RegisterArgs) NavGraph.super.argsFrom(backStackEntry);
	}

	public Object argsFrom_2(NavBackStackEntry backStackEntry) {
		return argsFrom(backStackEntry);
	}

	public NavTransitions.Config getDefaultTransitions() {
		return defaultTransitions;
	}

	public NavDestination getStartRoute() {
		return startRoute;
	}

	public NavRoute invoke(RegisterArgs navArgs) {
		// Same shape as the route built in the static block, but the start destination's
		// invoke(navArgs) fills in its route. The result is a route for these specific args rather
		// than the pattern.
		return RouteFactory.create(getBaseRoute() + RouteUtils.joinRoutes(getStartRoute().invoke(navArgs).getRoute(), getStartRoute().getBaseRoute()));
	}

	// Untyped entry point, delegates to the typed invoke
	public NavRoute invoke(Object navArgs) {
		// Null passes the cast; a non-RegisterArgs object throws ClassCastException.
		return invoke((RegisterArgs) navArgs);
	}

	public RegisterArgs requireGraphArgs(NavBackStackEntry backStackEntry) {
		// Uses the NavGraph default, which presumably fails when args are missing, then narrows
		// the result to RegisterArgs.
		return (RegisterArgs) NavGraph.super.requireGraphArgs(backStackEntry);
	}

	/**
	 * Object-typed twins forward to the typed requireGraphArgs overloads unchanged.
	 */
	public Object requireGraphArgs_2(NavBackStackEntry backStackEntry) {
		return requireGraphArgs(backStackEntry);
	}

	public RegisterArgs requireGraphArgs(Bundle bundle) {
		return (RegisterArgs) NavGraph.super.requireGraphArgs(bundle);
	}

	public Object requireGraphArgs_3(Bundle bundle) {
		return requireGraphArgs(bundle);
	}

	public RegisterArgs requireGraphArgs(SavedStateHandle savedStateHandle) {
		return (RegisterArgs) NavGraph.super.requireGraphArgs(savedStateHandle);
	}

	public Object requireGraphArgs_4(SavedStateHandle savedStateHandle) {
		return requireGraphArgs(savedStateHandle);
	}

	public RegisterArgs argsFrom(Bundle bundle) {
		// Parsing goes straight to the start destination, since the graph's arguments are its
		// arguments.
		return (RegisterArgs) getStartRoute().argsFrom(bundle);
	}

	public RegisterArgs argsFrom(SavedStateHandle savedStateHandle) {
		// SavedStateHandle form, handed to the start destination in the same way.
		return (RegisterArgs) getStartRoute().argsFrom(savedStateHandle);
	}
}
